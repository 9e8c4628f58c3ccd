/*
 * Dumps table and tablegroup definitions by running "show create" on each whitelisted object in a
 * worker pool; every other object type goes to the parent dump. For tables, each task also builds
 * COMMENT ON statements from ALL_TAB_COMMENTS and ALL_COL_COMMENTS. On servers not before 2.2.50
 * it also reads index DDL through ALL_INDEXES and DBMS_METADATA. Each task returns one
 * CreateObjectDefine holding the create statement and these sub-definitions. All tasks share one
 * JdbcTemplate, and waitForResult gathers their results.
 */
package com.veldevel.tools.loaddump.dumper.task.schema;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.jdbc.JdbcTemplate;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对table和tablegroup，通过show create获取建表语句，
 * 表的comment和索引通过ALL_XXX视图获取；其他对象类型沿用{@link ObOracleSchemaDumpTask}。
 */
public class ObOracleNoSysSchemaDumpTask extends ObOracleSchemaDumpTask {
    private static final Logger log = LoggerFactory.getLogger(ObOracleNoSysSchemaDumpTask.class);
    private static final long serialVersionUID = -1430858198704696204L;

    /**
     * Finds the non-LOB indexes of one table that do not back a primary key or check constraint, a
     * unique constraint on a NORMAL index, or a non-unique constraint on a function-based index.
     * The joins return one row per indexed column, so a name can repeat. With the '%VALID'
     * argument, the LIKE matches both VALID and INVALID, and N/A is added explicitly.
     */
    private static final String QUERY_INDEX_NAMES = "SELECT /*+NO_MERGE(@\"SEL$9\")*/ I.INDEX_NAME AS INDEX_NAME"
            + " FROM ALL_INDEXES I"
            + " LEFT JOIN ALL_IND_COLUMNS C ON I.TABLE_OWNER=C.TABLE_OWNER AND I.TABLE_NAME=C.TABLE_NAME"
            + " AND I.OWNER=C.INDEX_OWNER AND I.INDEX_NAME=C.INDEX_NAME"
            + " LEFT JOIN ALL_IND_EXPRESSIONS E ON I.TABLE_OWNER=E.TABLE_OWNER AND I.TABLE_NAME=E.TABLE_NAME"
            + " AND I.OWNER=E.INDEX_OWNER AND I.INDEX_NAME=E.INDEX_NAME AND C.COLUMN_POSITION=E.COLUMN_POSITION"
            + " WHERE I.TABLE_OWNER=? AND I.TABLE_NAME=? AND I.TABLE_TYPE=? AND I.INDEX_TYPE!='LOB' AND"
            + " (I.STATUS LIKE ? OR I.STATUS='N/A')"
            + " AND NOT EXISTS (SELECT 1 FROM ALL_CONSTRAINTS T1 WHERE I.TABLE_NAME=T1.TABLE_NAME AND I.INDEX_NAME=T1.CONSTRAINT_NAME"
            + " AND (T1.CONSTRAINT_TYPE IN ('P','C') OR (T1.CONSTRAINT_TYPE='U' AND I.INDEX_TYPE='NORMAL')"
            + " OR (T1.CONSTRAINT_TYPE!='U' AND I.INDEX_TYPE LIKE 'FUNCTION-BASED%')))"
            + " ORDER BY I.LAST_ANALYZED, I.INDEX_NAME, C.COLUMN_POSITION, E.COLUMN_POSITION ASC";
    /**
     * REPLACE doubles single quotes so the comment fits inside a '...' literal, e.g. it's becomes
     * it''s.
     */
    private static final String QUERY_TABLE_COMMENTS = "SELECT REPLACE(COMMENTS,'''', '''''') AS COMMENTS"
            + " FROM ALL_TAB_COMMENTS WHERE OWNER=? AND TABLE_TYPE=? AND TABLE_NAME=?";
    /**
     * The NOT IN list leaves out the three named columns, so no comments are dumped for them.
     */
    private static final String QUERY_COLUMN_COMMENTS = "SELECT COLUMN_NAME,REPLACE(COMMENTS,'''', '''''') AS"
            + " COMMENTS FROM ALL_COL_COMMENTS WHERE OWNER=? AND TABLE_NAME=?"
            + " AND COLUMN_NAME NOT IN ('__pk_increment','__pk_cluster_id','__pk_partition_id')";
    /**
     * Placeholders are index name first, then schema.
     */
    private static final String QUERY_INDEX = "SELECT DBMS_METADATA.GET_DDL('INDEX',?,?) FROM DUAL";

    @Override
    public List<ObjectDefine> dumpSchema(Configure configure) throws Exception {
        // Only TABLE and TABLE_GROUP, compared case-insensitively, take the show-create path.
        if (!objectType.equalsIgnoreCase(ObjectType.TABLE.getName())
                && !objectType.equalsIgnoreCase(ObjectType.TABLE_GROUP.getName())) {
            return super.dumpSchema(configure);
        }
        return showCreateTableOrTableGroup(configure);
    }

    private List<ObjectDefine> showCreateTableOrTableGroup(Configure configure) {
        JdbcTemplate jdbc = new JdbcTemplate(configure.getSessionManager());
        // Servers before V2250 skip the index dump in every task.
        boolean isPrevious225 = serverMode.isPreviousV2250();
        DbType dbType = DbType.valueOf(serverMode.name(), serverMode.getVersion());
        ExecutorTemplate<ObjectDefine> template = new ExecutorTemplate<>("show-create-table-");
        // Entries with an empty value set add no tasks; each name in a set becomes one submitted
        // task.
        for (Map.Entry<ObjectType, Set<String>> entry : whiteListMap.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            ObjectType objectType = entry.getKey();
            // Computed outside the lambda so each task captures a fixed value for its type.
            boolean isTable = objectType.equals(ObjectType.TABLE);
            for (String objectName : entry.getValue()) {
                template.submit(() -> {
                    String tableGrammar = queryTableGrammar(jdbc, objectType.getName(), objectName);
                    List<ObjectDefine> subObjectDefines = Lists.newArrayList();
                    if (isTable) {
                        subObjectDefines.addAll(queryTableComment(jdbc, objectName));
                        subObjectDefines.addAll(queryColumnComment(jdbc, objectName));
                        if (!isPrevious225) {
                            subObjectDefines.addAll(queryIndexes(jdbc, objectName));
                        }
                    }
                    return new CreateObjectDefine(objectType, objectName, tableGrammar, subObjectDefines);
                });
            }
        }
        // Logged once all tasks are submitted, before their results are awaited.
        log.info("Query {} schema success. DbType: {} Version: {}", this.objectType,
                dbType.getType(), dbType.getRealVersion());
        // Blocks until the submitted tasks finish and returns one definition per object name.
        return template.waitForResult();
    }

    private String queryTableGrammar(JdbcTemplate jdbc, String objectType, String objectName)
            throws SQLException {
        // The name is quoted so its case is kept, and inner double quotes are doubled: a"b becomes
        // "a""b".
        String sql = "show create " + objectType + " \"" + objectName.replace("\"", "\"\"")
                + "\"";
        // Column 2 of the result holds the create statement, and a semicolon is appended; with no
        // row the grammar is an empty string.
        return jdbc.query(sql, null, rs -> rs.next() ? rs.getString(2) + ";" : "");
    }

    private Collection<ObjectDefine> queryTableComment(JdbcTemplate jdbc, String objectName) throws SQLException {
        // Order matches the placeholders OWNER, TABLE_TYPE and TABLE_NAME.
        Object[] args = {schemaName, ObjectType.TABLE.getName(), objectName};
        String tableColumnComment = jdbc.query(QUERY_TABLE_COMMENTS, args, rs -> {
            if (rs.next()) {
                String tableComment = rs.getString("COMMENTS");
                // Only the first row is read. A null comment falls through to the empty string,
                // which the blank check below turns into an empty list.
                if (tableComment != null) {
                    StringBuilder sb = new StringBuilder(tableComment.length() + 64);
                    sb.append("COMMENT ON TABLE ").append(serverMode.wrapName(objectName)).append(" IS '")
                            .append(tableComment).append("';");
                    return sb.toString();
                }
            }
            return "";
        });
        if (StringUtils.isBlank(tableColumnComment)) {
            return Lists.newArrayList();
        }
        return Lists.newArrayList(new CreateObjectDefine(ObjectType.TABLE, objectName, tableColumnComment));
    }

    private Collection<ObjectDefine> queryColumnComment(JdbcTemplate jdbc, String objectName) throws SQLException {
        Object[] args = {schemaName, objectName};
        return jdbc.queryList(QUERY_COLUMN_COMMENTS, args, rs -> {
            List<ObjectDefine> columnComments = new ArrayList<>();
            while (rs.next()) {
                String comment = rs.getString("COMMENTS");
                // A column whose comment is null produces no statement.
                if (comment == null) {
                    continue;
                }
                String columnName = rs.getString("COLUMN_NAME");
                StringBuilder sb = new StringBuilder(columnName.length() + 64);
                sb.append("COMMENT ON COLUMN ");
                sb.append(serverMode.wrapName(objectName)).append(".").append(serverMode.wrapName(columnName));
                sb.append(" IS '").append(comment).append("';");

                columnComments.add(new CreateObjectDefine(ObjectType.TABLE,
                        objectName, sb.toString()));
            }
            return columnComments;
        });
    }

    private Collection<ObjectDefine> queryIndexes(JdbcTemplate jdbc, String objectName) throws SQLException {
        // Order matches the placeholders TABLE_OWNER, TABLE_NAME, TABLE_TYPE and STATUS.
        Object[] args = {schemaName, objectName, ObjectType.TABLE.getName(), "%VALID"};
        // The HashSet removes names repeated by the per-column join rows, so each index yields one
        // DDL. It also drops the query's ORDER BY, so the output order is not fixed.
        Set<String> indexNames = Sets.newHashSet(jdbc.queryList(QUERY_INDEX_NAMES, args, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString("INDEX_NAME"));
            }
            return list;
        }));
        List<ObjectDefine> indexDefines = new ArrayList<>(indexNames.size());
        if (CollectionUtils.isEmpty(indexNames)) {
            return indexDefines;
        }
        for (String indexName : indexNames) {
            Object[] args2 = {indexName, schemaName};
            // If GET_DDL returns no row the grammar is an empty string, and it is still added.
            String indexGrammar = jdbc.query(QUERY_INDEX, args2,
                    rs -> rs.next() ? rs.getString(1) : "");
            indexDefines.add(new CreateObjectDefine(ObjectType.INDEX, objectName, indexGrammar));
        }
        return indexDefines;
    }
}
