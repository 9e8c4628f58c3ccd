/*
 * Preloads key and index metadata for a whole schema in one pass, so later per-table work can read
 * it from maps. loadFromDatabase runs up to three catalog queries through JdbcTemplate and can
 * narrow each one with the table whitelist. It fills per-table maps of index names, primary-key
 * columns, and not-null unique-key columns grouped by constraint name. Which maps are loaded
 * depends on the options; a map that was never loaded stays null, and its getter then returns an
 * empty Optional. In MySQL mode nothing is loaded.
 */
package com.veldevel.tools.loaddump.common.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.jdbc.JdbcTemplate;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.SqlUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在Oracle模式下, 通过query SQL 预加载当前所有表的主键/非空唯一键/索引情况
 * 结果一律以 optional 的形式返回
 */
public final class SchemaMetaCache {
    private static final Logger log = LoggerFactory.getLogger(SchemaMetaCache.class);
    /**
     * Index query that takes the schema, a status LIKE pattern and the schema again, with {0}
     * receiving the table filter. It skips LOB indexes, indexes that back a primary key or a
     * normal unique constraint, and rows for the SYS_SESSION_ID column.
     */
    static final String QUERY_INDEX_NAMES_OBORACLE = "SELECT /*+NO_MERGE(@\"SEL$9\")*/ I.TABLE_NAME AS TABLE_NAME, I.INDEX_NAME AS INDEX_NAME FROM ALL_INDEXES I LEFT JOIN ALL_IND_COLUMNS C ON I.TABLE_OWNER=C.TABLE_OWNER AND I.TABLE_NAME=C.TABLE_NAME AND I.OWNER=C.INDEX_OWNER AND I.INDEX_NAME=C.INDEX_NAME LEFT JOIN ALL_IND_EXPRESSIONS E ON I.TABLE_OWNER=E.TABLE_OWNER AND I.TABLE_NAME=E.TABLE_NAME AND I.OWNER=E.INDEX_OWNER AND I.INDEX_NAME=E.INDEX_NAME AND C.COLUMN_POSITION=E.COLUMN_POSITION WHERE I.TABLE_OWNER=? {0} AND I.TABLE_TYPE=''TABLE'' AND I.INDEX_TYPE!=''LOB'' AND (I.STATUS LIKE ? OR I.STATUS=''N/A'') AND C.COLUMN_NAME!=''SYS_SESSION_ID'' AND NOT EXISTS (SELECT 1 FROM ALL_CONSTRAINTS T1 WHERE I.TABLE_NAME=T1.TABLE_NAME AND I.INDEX_NAME=T1.CONSTRAINT_NAME AND T1.OWNER=? AND (T1.CONSTRAINT_TYPE=''P'' OR (T1.CONSTRAINT_TYPE=''U'' AND I.INDEX_TYPE=''NORMAL''))) ORDER BY I.LAST_ANALYZED, I.INDEX_NAME, C.COLUMN_POSITION, E.COLUMN_POSITION ASC";
    /**
     * Primary-key query for servers before v4; it takes only the owner and returns the qualified
     * names of non-hidden columns, ordered by table, constraint and position.
     */
    static final String GET_PRIMARY_KEY_OBORACLE_V3 = "SELECT C.TABLE_NAME AS TABLE_NAME, T.QUALIFIED_COL_NAME AS COLUMN_NAME, O.POSITION-1 AS POSITION FROM ALL_CONSTRAINTS C LEFT JOIN ALL_CONS_COLUMNS O ON C.OWNER=O.OWNER AND C.TABLE_NAME=O.TABLE_NAME AND C.CONSTRAINT_NAME=O.CONSTRAINT_NAME  LEFT JOIN ALL_INDEXES I ON C.OWNER=I.OWNER AND C.TABLE_NAME=I.TABLE_NAME AND C.INDEX_NAME=I.INDEX_NAME INNER JOIN ALL_TAB_COLS T  ON O.OWNER=T.OWNER AND O.TABLE_NAME=T.TABLE_NAME AND O.COLUMN_NAME=T.COLUMN_NAME AND T.HIDDEN_COLUMN=''NO''  WHERE C.OWNER=? {0} AND C.CONSTRAINT_TYPE=''P'' ORDER BY C.TABLE_NAME ASC, O.CONSTRAINT_NAME ASC, O.POSITION ASC";
    /**
     * Primary-key query for v4 and later with the same parameter and filter slot; it returns plain
     * column names and is ordered by position only.
     */
    static final String GET_PRIMARY_KEY_OBORACLE_V4 = "SELECT C.TABLE_NAME AS TABLE_NAME, COLUMN_NAME, POSITION -1 FROM ALL_CONS_COLUMNS D,ALL_CONSTRAINTS C WHERE D.OWNER=? {0} AND C.CONSTRAINT_TYPE=''P'' AND D.CONSTRAINT_NAME=C.CONSTRAINT_NAME AND D.OWNER=C.OWNER AND D.TABLE_NAME=C.TABLE_NAME ORDER BY POSITION";
    /**
     * Returns unique-constraint columns that are non-hidden and non-nullable; the fourth column
     * carries the constraint name used for grouping.
     */
    static final String GET_NOT_NULL_UNIQUE_KEY_OBORACLE = "SELECT C.TABLE_NAME AS TABLE_NAME, T.QUALIFIED_COL_NAME AS COLUMN_NAME, O.POSITION-1 AS POSITION, C.CONSTRAINT_NAME AS CONSTRAINT_NAME FROM ALL_CONSTRAINTS C LEFT JOIN ALL_CONS_COLUMNS O ON C.OWNER=O.OWNER AND C.TABLE_NAME=O.TABLE_NAME AND C.CONSTRAINT_NAME=O.CONSTRAINT_NAME  LEFT JOIN ALL_INDEXES I ON C.OWNER=I.OWNER AND C.TABLE_NAME=I.TABLE_NAME AND C.INDEX_NAME=I.INDEX_NAME  INNER JOIN ALL_TAB_COLS T ON O.OWNER=T.OWNER AND O.TABLE_NAME=T.TABLE_NAME AND O.COLUMN_NAME=T.COLUMN_NAME AND T.HIDDEN_COLUMN=''NO''  WHERE C.OWNER=? {0} AND C.CONSTRAINT_TYPE=''U'' AND T.NULLABLE=''N'' ORDER BY C.TABLE_NAME ASC, O.CONSTRAINT_NAME ASC, O.POSITION ASC";


    /*
     * OBOracle专用的索引缓存, 专用是因为需要排除 SYS_SESSION_ID 列
     * */
    private Map<String, List<String>> oracleTableIdxMap;

    /*
     * OBOracle专用的主键缓存
     * */
    private Map<String, List<String>> oracleTablePkMap;

    /*
     * 需要保证每个唯一键中都是非空的数据
     * */
    private Map<String, Map<String, List<String>>> oracleTableUkMap;

    /**
     * 构造整个Cache, 如果是MySQL模式的话, 不加载cache
     */
    public static SchemaMetaCache loadFromDatabase(ConnectionKey key, AdvancedOption option) {
        // In MySQL mode the cache comes back with all three maps null, so every getter returns an
        // empty Optional.
        SchemaMetaCache context = new SchemaMetaCache();
        ServerMode serverMode = key.getServerMode();
        if (serverMode.isMysqlMode()) {
            return context;
        }
        JdbcTemplate jdbcTemplate = new JdbcTemplate(key.getSessionManager());
        // A null whitelist means no table restriction; assembleQuerySql then adds no filter.
        Set<String> whitelist = option.getAllowedObjectMap().get(ObjectType.TABLE);

        try {
            String schemaName = key.getDatabase();
            // Indexes are loaded only for a dump that includes DDL in compact-schema mode;
            // otherwise the index map stays null.
            if (option.isDumpOperation() && option.isIncludeDdl()
                    && option.isCompactSchema()) {
                log.info("Preloading all indexes...");
                // The arguments bind to the three ? in the order the query uses them.
                Object[] args = new Object[]{schemaName, "%VALID", schemaName};
                String querySql = assembleQuerySql(QUERY_INDEX_NAMES_OBORACLE, whitelist, serverMode);
                context.oracleTableIdxMap =
                        jdbcTemplate.queryMap(querySql, args,
                                rs -> {
                                    Map<String, List<String>> m = new HashMap<>();
                                    while (rs.next()) {
                                        // The query returns one row per index column, so an index
                                        // on several columns adds its name to the table's list
                                        // once per row.
                                        m.computeIfAbsent(rs.getString(1),
                                                t -> Lists.newArrayList()).add(rs.getString(2));
                                    }
                                    log.debug("{} tables have indexes", m.keySet().size());
                                    return m;
                                });
            }
            // These runs need no key maps, so the primary and unique maps stay null and their
            // getters return empty Optionals.
            if (option.isOnlyDdl() || option.isCustomQuery()
                    || (!option.isDumpOperation() && !option.isReplaceData())) {
                return context;
            }
            log.info("Preloading all primary keys...");
            // The primary-key and unique-key queries each bind only the owner, so this array is
            // used for both.
            Object[] args = new Object[]{schemaName};
            // v4 以前与 v4 使用不同的主键查询语句
            String querySql = assembleQuerySql(
                    key.getServerMode().isPreviousV4() ? GET_PRIMARY_KEY_OBORACLE_V3 : GET_PRIMARY_KEY_OBORACLE_V4,
                    whitelist, serverMode);
            context.oracleTablePkMap =
                    jdbcTemplate.queryMap(querySql, args,
                            rs -> {
                                Map<String, List<String>> m = new HashMap<>();
                                while (rs.next()) {
                                    m.computeIfAbsent(rs.getString(1),
                                            t -> Lists.newArrayList()).add(rs.getString(2));
                                }
                                log.debug("{} tables have primary key", m.keySet().size());
                                return m;
                            });

            // The unique-key map is set to an empty map rather than left null, so its Optional is
            // present but holds no tables.
            if (option.isHiddenPrimaryKeyEnabled()) {
                context.oracleTableUkMap = new HashMap<>();
                return context;
            }
            // 只为没有主键的表查询非空唯一键
            Set<String> whitelist4QueryUk = whitelist != null ? new HashSet<>(whitelist) : new HashSet<>();
            whitelist4QueryUk.removeIf(t -> context.oracleTablePkMap.containsKey(t));
            // Skips the query when every whitelisted table has a primary key. Without a whitelist
            // the set is also empty, but the null check lets the query run over the whole schema.
            if (whitelist != null && whitelist4QueryUk.size() == 0) {
                context.oracleTableUkMap = new HashMap<>();
                return context;
            }
            querySql = assembleQuerySql(GET_NOT_NULL_UNIQUE_KEY_OBORACLE, whitelist4QueryUk, serverMode);
            context.oracleTableUkMap =
                    jdbcTemplate.queryMap(querySql, args,
                            rs -> {
                                Map<String, Map<String, List<String>>> res = new HashMap<>();
                                while (rs.next()) {
                                    // Rows are grouped by table and then by constraint name, and
                                    // the columns are appended in the position order the query
                                    // returns.
                                    Map<String, List<String>> curConstraintMap = res.computeIfAbsent(rs.getString(1),
                                            t -> Maps.newHashMap());
                                    curConstraintMap.computeIfAbsent(rs.getString(4),
                                            t -> Lists.newArrayList()).add(rs.getString(2));
                                }
                                log.debug("{} tables have unique constraints, add up to {} unique constraints.",
                                        res.keySet().size(), res.values().size());
                                return res;
                            });
        } catch (SQLException e) {
            // Any SQL failure aborts the whole load, and no partly filled cache is returned.
            throw new RuntimeException(e);
        }
        return context;
    }

    private static String assembleQuerySql(String pattern, Set<String> whitelist, ServerMode serverMode) {
        String cond = "";
        // A whitelist of more than 128 tables adds no filter, so the query covers the whole schema
        // and the maps can hold tables outside the whitelist.
        if (CollectionUtils.isNotEmpty(whitelist) && whitelist.size() <= 128) {
            cond = "AND " + SqlUtils.buildIncludeCondition(whitelist, serverMode, "C.TABLE_NAME");
        }
        // MessageFormat puts cond into {0} and turns each doubled single quote in the pattern into
        // one quote, so the patterns must keep their quotes doubled.
        return MessageFormat.format(pattern, cond);
    }

    /**
     * Instances are created only by loadFromDatabase.
     */
    private SchemaMetaCache() {}

    /**
     * An empty Optional means the index query never ran; a present but empty map means it ran and
     * found nothing.
     */
    public Optional<Map<String, List<String>>> getObOracleTableIdxCache() {
        return Optional.ofNullable(oracleTableIdxMap);
    }

    public Optional<Map<String, List<String>>> getObOracleTablePkCache() {
        return Optional.ofNullable(oracleTablePkMap);
    }

    public Optional<Map<String, Map<String, List<String>>>> getObOracleTableUkCache() {
        return Optional.ofNullable(oracleTableUkMap);
    }
}
