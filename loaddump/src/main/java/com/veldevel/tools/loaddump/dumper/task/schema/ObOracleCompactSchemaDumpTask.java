/*
 * Builds schema definitions for OceanBase Oracle mode. Tables and tablegroups are read with SHOW
 * CREATE using double-quoted names, and other types go to the parent task. For each table, COMMENT
 * ON statements are built from ALL_TAB_COMMENTS and ALL_COL_COMMENTS and attached as
 * sub-definitions. When the server is not older than 2.2.50, DBMS_METADATA index DDL is also
 * attached for indexes that the table DDL does not already declare. Those indexes are found by
 * parsing the table DDL with the Oracle-mode SQL parser.
 */
package com.veldevel.tools.loaddump.dumper.task.schema;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.jdbc.JdbcTemplate;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.sqlparser.OBOracleSQLParser;
import com.veldevel.tools.sqlparser.statement.createtable.CreateTable;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObOracleCompactSchemaDumpTask extends ObOracleSchemaDumpTask {

    private static final Logger log = LoggerFactory.getLogger(ObOracleCompactSchemaDumpTask.class);
    private static final long serialVersionUID = -1430858198704696204L;

    /**
     * REPLACE doubles single quotes so the comment can sit inside a '...' literal. For example,
     * it's becomes it''s.
     */
    private static final String QUERY_TABLE_COMMENTS =
            "SELECT REPLACE(COMMENTS,'''', '''''') AS COMMENTS FROM ALL_TAB_COMMENTS WHERE OWNER=? AND TABLE_TYPE=? AND TABLE_NAME=?";
    /**
     * Hidden primary-key and partition columns with these names are left out, so no COMMENT ON
     * statements are made for them.
     */
    private static final String QUERY_COLUMN_COMMENTS =
            "SELECT COLUMN_NAME,REPLACE(COMMENTS,'''', '''''') AS COMMENTS FROM ALL_COL_COMMENTS WHERE OWNER=? AND TABLE_NAME=? AND COLUMN_NAME NOT IN ('__pk_increment','__pk_cluster_id','__pk_partition_id')";
    /**
     * Binds the index name first and the schema second, the argument order GET_DDL expects.
     */
    private static final String QUERY_INDEX = "SELECT DBMS_METADATA.GET_DDL('INDEX',?,?) FROM DUAL";
    /**
     * Matches a "schema"."name" pair and captures the second part. For example, "S"."IDX" captures
     * IDX.
     */
    private static final Pattern FIND_NAME_IN_CREATE_INDEX_PATTERN = Pattern.compile("\"[^\"]+\"\\.\"([^\"]+)\"");

    @Override
    public List<ObjectDefine> dumpSchema(Configure configure) throws Exception {
        if (objectType.equalsIgnoreCase(ObjectType.TABLE.getName())
                || objectType.equalsIgnoreCase(ObjectType.TABLE_GROUP.getName())) {
            // for table and tablegroup, use show create table/tablegroup
            return showCreateTableOrTableGroup(configure);
        }
        return super.dumpSchema(configure);
    }

    private List<ObjectDefine> showCreateTableOrTableGroup(Configure configure) throws SQLException {
        JdbcTemplate jdbc = new JdbcTemplate(configure.getSessionManager());
        // Decided once per call and applied to every table in the loop.
        boolean isPrevious225 = serverMode.isPreviousV2250();
        DbType dbType = DbType.valueOf(serverMode.name(), serverMode.getVersion());
        List<ObjectDefine> list = new ArrayList<>();
        for (Map.Entry<ObjectType, Set<String>> entry : whiteListMap.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            ObjectType objectType = entry.getKey();
            // Only tables get comment and index sub-definitions. A tablegroup gets an empty
            // sub-list.
            boolean isTable = objectType.equals(ObjectType.TABLE);
            for (String objectName : entry.getValue()) {
                String tableGrammar = queryTableGrammar(jdbc, objectType.getName(), objectName);
                List<ObjectDefine> subObjectDefines = Lists.newArrayList();
                if (isTable) {
                    subObjectDefines.addAll(queryTableComment(jdbc, objectName));
                    subObjectDefines.addAll(queryColumnComment(jdbc, objectName));
                    // indexes missing from the table definition are queried separately on newer versions
                    if (!isPrevious225) {
                        subObjectDefines.addAll(queryIndexes(jdbc, objectName, tableGrammar));
                    }
                }
                list.add(new CreateObjectDefine(objectType, objectName, tableGrammar, subObjectDefines));
            }
        }
        log.info("Query {} schema success. DbType: {} Version: {}", this.objectType, dbType.getType(), dbType.getRealVersion());
        return list;
    }

    private String queryTableGrammar(JdbcTemplate jdbc, String objectType, String objectName) throws SQLException {
        // Double quotes inside the name are doubled. For example, a"b becomes "a""b".
        String sql = "show create " + objectType + " \"" + objectName.replace("\"", "\"\"") + "\"";
        return jdbc.query(sql, null, rs -> rs.next() ? rs.getString(2) + ";" : "");
    }

    private Collection<ObjectDefine> queryTableComment(JdbcTemplate jdbc, String objectName) throws SQLException {
        // TABLE_TYPE is bound to the TABLE type name, which limits the lookup to table comments.
        Object[] args = new Object[] {schemaName, ObjectType.TABLE.getName(), objectName};
        String tableColumnComment = jdbc.query(QUERY_TABLE_COMMENTS, args, rs -> {
            if (rs.next()) {
                String tableComment = rs.getString("COMMENTS");
                // A missing row or a null comment gives an empty string, so the blank check below
                // returns an empty list.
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
        return Lists.newArrayList(new CreateObjectDefine(ObjectType.TABLE,
                objectName, tableColumnComment));
    }

    private Collection<ObjectDefine> queryColumnComment(JdbcTemplate jdbc, String objectName) throws SQLException {
        Object[] args = new Object[] {schemaName, objectName};
        // Builds one COMMENT ON COLUMN statement per row. Rows whose comment is null are skipped,
        // so a table with no column comments gives an empty collection.
        return jdbc.queryList(QUERY_COLUMN_COMMENTS, args, rs -> {
            List<ObjectDefine> columnComments = new ArrayList<>();
            while (rs.next()) {
                String comment = rs.getString("COMMENTS");
                if (comment == null) {
                    continue;
                }
                String columnName = rs.getString("COLUMN_NAME");
                StringBuilder sb = new StringBuilder(columnName.length() + 64);
                sb.append("COMMENT ON COLUMN ");
                // Table and column names are wrapped by serverMode, so the column reference reads
                // as table.column.
                sb.append(serverMode.wrapName(objectName)).append(".").append(serverMode.wrapName(columnName));
                sb.append(" IS '").append(comment).append("';");
                columnComments.add(new CreateObjectDefine(ObjectType.TABLE,
                        objectName, sb.toString()));
            }
            return columnComments;
        });
    }

    private Collection<ObjectDefine> queryIndexes(JdbcTemplate jdbc, String objectName, String tableGrammar)
            throws SQLException {
        // Index names come from the metadata provider, and putting them in a set drops any
        // duplicates.
        Set<String> indexNames = Sets.newHashSet(connectionKey.getMetadataProvider()
                .queryObOracleIndexNames(schemaName, objectName));
        List<ObjectDefine> indexDefines = new ArrayList<>(indexNames.size());
        if (CollectionUtils.isEmpty(indexNames)) {
            return indexDefines;
        }
        // The table DDL is parsed once here, not once for each index.
        Set<String> indexesInTable = getIndexesFromTableGrammar(tableGrammar);
        for (String indexName : indexNames) {
            // The match is exact on names that getIndexesFromTableGrammar has already unquoted.
            if (indexesInTable.contains(indexName)) {
                // 该索引已包含在建表语句中
                continue;
            }
            Object[] indexArgs = new Object[] {indexName, schemaName};
            // If no row is returned, an empty DDL string is still added as an index definition.
            String indexGrammar = jdbc.query(QUERY_INDEX, indexArgs, rs -> rs.next() ? rs.getString(1) : "");
            // When the schema should not be kept, "SCHEMA"."NAME" pairs in the DDL are cut down to
            // "NAME".
            if (!retainSchema) {
                indexGrammar = trailSchemaPrefix(indexGrammar);
            }
            indexDefines.add(new CreateObjectDefine(ObjectType.INDEX, objectName, indexGrammar));
        }
        return indexDefines;
    }

    /**
     * 从建表语句中获取索引约束的名字
     * 
     * @param tableGrammar 建表语句
     * @return 索引约束的名字
     */
    private Set<String> getIndexesFromTableGrammar(String tableGrammar) {
        // If parsing fails, the names gathered so far are returned. Any index not among them is
        // then fetched separately.
        Set<String> indexesInTable = new HashSet<>();
        try {
            CreateTable createTable = (CreateTable) new OBOracleSQLParser().parse(new StringReader(tableGrammar));
            createTable.getIndexes().forEach(outOfLineIndex -> {
                String idxName = outOfLineIndex.getIndexName();
                if (idxName != null) {
                    // Names are unquoted so they compare with the unquoted names the metadata
                    // provider returns.
                    indexesInTable.add(StringUtils.unquoteSqlIdentifier(idxName, serverMode));
                }
            });
            createTable.getConstraints().forEach(constraint -> {
                // When a constraint has a name, that name is used before its index name.
                String indexName = constraint.getConstraintName() != null ? constraint.getConstraintName()
                        : constraint.getIndexName();
                if (indexName != null) {
                    indexesInTable.add(StringUtils.unquoteSqlIdentifier(indexName, serverMode));
                }
            });
            return indexesInTable;
        } catch (Exception e) {
            log.error("Failed to parse table definition to obtain index constraint in Oracle mode. Error: {}",
                    e.getMessage());
            return indexesInTable;
        }
    }

    /**
     * Rewrites each quoted two-part name to just its last part. For example, CREATE INDEX
     * "S"."IDX" ON "S"."T" ("C") becomes CREATE INDEX "IDX" ON "T" ("C"), while the single-quoted
     * "C" is left unchanged.
     */
    private String trailSchemaPrefix(String ddl) {
        Matcher matcher = FIND_NAME_IN_CREATE_INDEX_PATTERN.matcher(ddl);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, "\"$1\"");
        }
        // Copies the text after the last match. Without this step, the end of the DDL would be
        // lost.
        matcher.appendTail(result);
        return result.toString();
    }

}
