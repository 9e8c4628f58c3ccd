/*
 * Reads catalog metadata from the server in Oracle or MySQL mode and turns it into the Database
 * and TableInfo models used by dump and load. queryDatabase drives the main path. It resolves
 * requested object names per ObjectType through the SQL templates below, then reads column
 * metadata per table, adds geometry SRS ids, builds per-column type handlers, applies column
 * filters and may mark empty tables. The option's allowed and disallowed object maps are shared
 * mutable state: each step removes the entries it handles and puts back the names the server
 * actually returned. The metaCache field set by queryDatabase and the per-schema identity-sequence
 * cache serve later per-table lookups, and queryMacroRangeMap fans out one query task per leader
 * server.
 */
package com.veldevel.tools.loaddump.common.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.ColumnInfo;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.MapObject;
import com.veldevel.tools.loaddump.common.model.RowKey;
import com.veldevel.tools.loaddump.common.model.SchemaMetaCache;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.datatype.factory.LiteralDataTypeFactory;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.common.thread.NamedThreadFactory;
import com.veldevel.tools.loaddump.dumper.typehandler.BigIntegerTypeHandler;
import com.veldevel.tools.loaddump.dumper.typehandler.TypeHandler;
import com.veldevel.tools.loaddump.dumper.typehandler.TypeHandlerFactory;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;
import com.veldevel.tools.loaddump.jdbc.JdbcTemplate;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.loaddump.utils.SqlUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MetadataProvider} 的基类实现.
 *
 */
public abstract class AbstractMetadataProvider implements MetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(AbstractMetadataProvider.class);
    /**
     * Read by queryOpenCursors, which takes the VALUE column of the first row, or 0 when the
     * statement returns no row.
     */
    static final String GET_OPEN_CURSORS_SQL = "show parameters like 'open_cursors'";
    /**
     * Lists the sequences of one owner whose names start with ISEQ$$_. The Java text \\_ becomes
     * \_ in SQL, and ESCAPE '\' makes that underscore literal instead of a single-character LIKE
     * wildcard.
     */
    static final String GET_OB_ORACLE_IDENTITY_SEQUENCE_LAST_NUMBERS =
            "SELECT SEQUENCE_NAME, LAST_NUMBER FROM ALL_SEQUENCES"
                    + " WHERE SEQUENCE_OWNER = ? AND SEQUENCE_NAME LIKE 'ISEQ$$\\_%' ESCAPE '\\'";
    /**
     * MessageFormat template: {0} is the quoted schema literal and {1} is extra AND conditions.
     * Doubled quotes are MessageFormat's escape, so ''BASE TABLE'' reaches the server as 'BASE
     * TABLE'. COLUMN_POSITION is zero-based: ordinal 1 becomes 0. This variant aliases
     * COLUMN_DEFAULT as GENERATION_EXPRESSION and is picked for servers before 2.2.73.
     */
    static final String MYSQL_TABLE_META_QUERY_SQL1 = "SELECT T.TABLE_NAME AS TABLE_NAME,C.COLUMN_NAME AS COLUMN_NAME,"
            + " C.DATA_TYPE AS DATA_TYPE,C.DATETIME_PRECISION AS DATETIME_PRECISION,C.IS_NULLABLE AS NULLABLE,"
            + "C.COLUMN_DEFAULT AS GENERATION_EXPRESSION,"
            + "C.ORDINAL_POSITION-1 AS COLUMN_POSITION"
            + " FROM information_schema.TABLES T, information_schema.COLUMNS C"
            + " WHERE T.TABLE_SCHEMA=C.TABLE_SCHEMA AND T.TABLE_NAME=C.TABLE_NAME AND T.TABLE_SCHEMA={0}"
            + " AND T.TABLE_NAME NOT LIKE ''mlog$_%'' AND T.TABLE_NAME NOT LIKE ''__mv_container_%''"
            + " AND T.TABLE_NAME NOT LIKE ''__ctas_%_%'' AND T.TABLE_TYPE=''BASE TABLE'' {1}"
            + " ORDER BY C.TABLE_NAME,C.ORDINAL_POSITION ASC";
    /**
     * Same shape as the template above, but it reads the real GENERATION_EXPRESSION column. It is
     * chosen when the server is not before 2.2.73, and extractColumnInfo then uses that column to
     * detect virtual columns.
     */
    static final String MYSQL_TABLE_META_QUERY_SQL2 = "SELECT T.TABLE_NAME AS TABLE_NAME,C.COLUMN_NAME AS COLUMN_NAME,"
            + "C.DATA_TYPE AS DATA_TYPE,C.DATETIME_PRECISION AS DATETIME_PRECISION,C.IS_NULLABLE AS NULLABLE,"
            + "C.GENERATION_EXPRESSION AS GENERATION_EXPRESSION,"
            + "C.ORDINAL_POSITION-1 AS COLUMN_POSITION"
            + " FROM information_schema.TABLES T, information_schema.COLUMNS C"
            + " WHERE T.TABLE_SCHEMA=C.TABLE_SCHEMA AND T.TABLE_NAME=C.TABLE_NAME AND T.TABLE_SCHEMA={0}"
            + " AND T.TABLE_NAME NOT LIKE ''mlog$_%'' AND T.TABLE_NAME NOT LIKE ''__mv_container_%''"
            + " AND T.TABLE_NAME NOT LIKE ''__ctas_%_%'' AND T.TABLE_TYPE=''BASE TABLE'' {1}"
            + " ORDER BY C.TABLE_NAME,C.ORDINAL_POSITION ASC";
    /**
     * Per-table column listing for logical-database mode: {0} is the backquoted table and {1} the
     * backquoted schema, both escaped by queryTableInfoShardingMode.
     */
    static final String MYSQL_SHARDING_META_QUERY_SQL = "show full columns from {0} from {1}";

    /**
     * 查询 MySQL 模式下几何类型字段的空间参考标识符（SRS_ID）.
     */
    static final String MYSQL_GEOMETRY_COLUMNS_QUERY_SQL =
            "SELECT COLUMN_NAME, SRS_ID FROM information_schema.ST_GEOMETRY_COLUMNS"
                    + " WHERE table_schema=? AND table_name=?";

    /**
     * Oracle-mode column template for servers from V4 on (isPreviousV4 false). It reads DATA_SCALE
     * into the DATETIME_PRECISION alias, so extractColumnInfo handles both modes with one column
     * name, and it keeps only USER_GENERATED columns.
     */
    static final String ORACLE_TABLE_META_QUERY_SQL_V4 = "SELECT O.OBJECT_NAME AS TABLE_NAME,"
            + "C.COLUMN_NAME AS COLUMN_NAME,C.DATA_TYPE AS DATA_TYPE,C.DATA_SCALE AS DATETIME_PRECISION,"
            + "C.VIRTUAL_COLUMN AS VIRTUAL_COLUMN,C.NULLABLE AS NULLABLE,C.COLUMN_ID-16 AS COLUMN_POSITION"
            + " FROM ALL_OBJECTS O JOIN ALL_TAB_COLS C ON O.OWNER=C.OWNER AND O.OBJECT_NAME=C.TABLE_NAME"
            + " WHERE O.OWNER={0} AND O.OBJECT_NAME NOT LIKE ''mlog$_%'' AND O.OBJECT_NAME NOT LIKE ''__mv_container_%''"
            + " AND O.OBJECT_NAME NOT LIKE ''__ctas_%_%'' AND O.OBJECT_TYPE=''TABLE'' {1}"
            + "AND (C.HIDDEN_COLUMN IS NULL OR C.HIDDEN_COLUMN!=''YES'') AND C.USER_GENERATED=''YES''"
            + " ORDER BY C.TABLE_NAME,C.COLUMN_ID ASC";
    /**
     * Oracle-mode column template for servers before V4. It is identical to the V4 one except that
     * it has no USER_GENERATED filter. Hidden columns are dropped in both.
     */
    static final String ORACLE_TABLE_META_QUERY_SQL_V3 = "SELECT O.OBJECT_NAME AS TABLE_NAME,"
            + "C.COLUMN_NAME AS COLUMN_NAME,C.DATA_TYPE AS DATA_TYPE,C.DATA_SCALE AS DATETIME_PRECISION,"
            + "C.VIRTUAL_COLUMN AS VIRTUAL_COLUMN,C.NULLABLE AS NULLABLE,"
            + "C.COLUMN_ID-16 AS COLUMN_POSITION"
            + " FROM ALL_OBJECTS O JOIN ALL_TAB_COLS C ON O.OWNER=C.OWNER AND O.OBJECT_NAME=C.TABLE_NAME"
            + " WHERE O.OWNER={0} AND O.OBJECT_NAME NOT LIKE ''mlog$_%'' AND O.OBJECT_NAME NOT LIKE ''__mv_container_%''"
            + " AND O.OBJECT_NAME NOT LIKE ''__ctas_%_%'' AND O.OBJECT_TYPE=''TABLE'' {1}"
            + "AND (C.HIDDEN_COLUMN IS NULL OR C.HIDDEN_COLUMN!=''YES'') ORDER BY C.TABLE_NAME,C.COLUMN_ID ASC";

    /**
     * MySQL-mode table-name template shared by queryTables and queryTableNameMap. The result
     * column is TABLE_NAME, which queryObjectInfoMap reads for the TABLE type.
     */
    static final String MYSQL_TABLE_NANE_QUERY_SQL = "SELECT TABLE_NAME FROM information_schema.TABLES"
            + " where TABLE_SCHEMA={0} AND TABLE_NAME NOT LIKE ''__ctas_%_%'' AND TABLE_NAME NOT LIKE ''mlog$_%''"
            + " AND TABLE_NAME NOT LIKE ''__mv_container_%'' AND TABLE_TYPE=''BASE TABLE'' {1}";
    /**
     * Oracle table names including temporary tables, used on the DDL-only path so their
     * definitions can still be written. OBJECT_NAME is aliased to TABLE_NAME so both modes read
     * the same result column.
     */
    static final String ORACLE_TABLE_NAME_QUERY_SQL =
            "SELECT OBJECT_NAME AS TABLE_NAME FROM ALL_OBJECTS WHERE OWNER={0}"
                    + " AND OBJECT_NAME NOT LIKE ''__ctas_%_%'' AND OBJECT_NAME NOT LIKE ''mlog$_%''"
                    + " AND OBJECT_NAME NOT LIKE ''__mv_container_%'' AND OBJECT_TYPE=''TABLE'' {1}";
    /**
     * Same as the template above plus TEMPORARY=''N''. queryTables uses it, so temporary tables
     * never appear in its list.
     */
    static final String ORACLE_TABLE_NAME_QUERY_SQL_WITHOUT_TEMPORARY =
            "SELECT OBJECT_NAME AS TABLE_NAME FROM ALL_OBJECTS WHERE OWNER={0}"
                    + " AND OBJECT_NAME NOT LIKE ''__ctas_%_%'' AND OBJECT_NAME NOT LIKE ''mlog$_%''"
                    + " AND OBJECT_NAME NOT LIKE ''__mv_container_%'' AND OBJECT_TYPE=''TABLE''"
                    + " AND TEMPORARY=''N'' {1}";
    /**
     * Tenant-scoped table-group listing for servers before 2.2: {0} is the quoted tenant name and
     * {1} the include condition. It is run on a sys connection.
     */
    static final String QUERY_TABLE_GROUP_PATTERN_V1 = "select tablegroup_name as object_name from"
            + " oceanbase.__all_tenant at,oceanbase.__all_tablegroup tg where tg.tablegroup_name not in"
            + " (''oceanbase'') and at.tenant_id=tg.tenant_id and at.tenant_name={0} {1}";
    /**
     * Tenant-scoped table-group listing from 2.2 on, reading the virtual table-group table. The
     * placeholders are the same as in V1.
     */
    static final String QUERY_TABLE_GROUP_PATTERN_V2 = "select tablegroup_name as object_name from"
            + " oceanbase.__all_tenant at,oceanbase.__all_virtual_tablegroup tg where tg.tablegroup_name not in"
            + " (''oceanbase'') and at.tenant_id=tg.tenant_id and at.tenant_name={0} {1}";
    /**
     * Table-group listing without a tenant join, for accounts without sys privileges or V4+
     * servers. It has only the single placeholder {0} for the include condition.
     */
    static final String QUERY_TABLE_GROUP_PATTERN_NO_SYS_MYSQL =
            "select tablegroup_name AS OBJECT_NAME from oceanbase.__all_tablegroup"
                    + " tg where tg.tablegroup_name not in (''oceanbase'') {0}";
    /**
     * Oracle-mode counterpart of the no-sys table-group listing, also with only {0}.
     */
    static final String QUERY_TABLE_GROUP_PATTERN_NO_SYS_ORACLE =
            "SELECT TABLEGROUP_NAME AS OBJECT_NAME FROM SYS.ALL_VIRTUAL_TABLEGROUP_REAL_AGENT"
                    + " TG WHERE TG.TABLEGROUP_NAME NOT IN (''oceanbase'') {0}";
    /**
     * View templates: {0} is the quoted owner or schema and {1} the include condition. Both alias
     * the name to OBJECT_NAME.
     */
    static final String QUERY_VIEW_PATTERN_ORACLE = "SELECT VIEW_NAME AS OBJECT_NAME FROM ALL_VIEWS WHERE OWNER={0} {1}";
    static final String QUERY_VIEW_PATTERN_MYSQL =
            "SELECT TABLE_NAME AS OBJECT_NAME FROM information_schema.VIEWS WHERE TABLE_SCHEMA={0} {1}";
    /**
     * Oracle-only trigger names for one owner, aliased to OBJECT_NAME.
     */
    static final String QUERY_TRIGGER_PATTERN = "SELECT TRIGGER_NAME AS OBJECT_NAME FROM ALL_TRIGGERS"
            + " WHERE OWNER={0} {1}";
    /**
     * Three placeholders: {0} and {1} both receive the quoted schema, matching the schema's own
     * synonyms plus public synonyms whose target owner is the schema, and {2} is the include
     * condition.
     */
    static final String QUERY_SYNONYM_PATTERN = "SELECT SYNONYM_NAME AS OBJECT_NAME FROM ALL_SYNONYMS"
            + " WHERE (OWNER={0} OR ((OWNER=''__public'' OR OWNER=''PUBLIC'') AND TABLE_OWNER={1})) {2}";
    /**
     * Public synonyms that point at the schema's objects: {0} is the quoted schema as TABLE_OWNER
     * and {1} the include condition.
     */
    static final String QUERY_PUB_SYNONYM_PATTERN = "SELECT SYNONYM_NAME AS OBJECT_NAME FROM ALL_SYNONYMS"
            + " WHERE (OWNER=''__public'' OR OWNER=''PUBLIC'') AND TABLE_OWNER={0} {1}";
    static final String QUERY_SEQUENCE_PATTERN_ORACLE =
            "SELECT SEQUENCE_NAME AS OBJECT_NAME FROM ALL_SEQUENCES WHERE SEQUENCE_OWNER={0} {1}";
    /**
     * MySQL-mode sequences come from internal sequence and database tables joined on database_id,
     * filtered by database name.
     */
    static final String QUERY_SEQUENCE_PATTERN_MYSQL =
            "select sequence_name as object_name from oceanbase.__all_sequence_object s,"
                    + "oceanbase.__all_database d where s.database_id=d.database_id and d.database_name={0} {1}";
    /**
     * Function, procedure, type and package templates all select OBJECT_NAME (MySQL aliases
     * ROUTINE_NAME) with {0} as the quoted schema and {1} as the include condition.
     */
    static final String QUERY_FUNCTION_PATTERN_ORACLE = "SELECT OBJECT_NAME FROM ALL_OBJECTS"
            + " WHERE OWNER={0} AND OBJECT_TYPE=''FUNCTION'' {1}";
    static final String QUERY_FUNCTION_PATTERN_MYSQL = "SELECT ROUTINE_NAME AS OBJECT_NAME FROM"
            + " information_schema.ROUTINES WHERE ROUTINE_SCHEMA={0} AND ROUTINE_TYPE=''FUNCTION'' {1}";
    static final String QUERY_PROCEDURE_PATTERN_ORACLE = "SELECT OBJECT_NAME FROM ALL_OBJECTS"
            + " WHERE OWNER={0} AND OBJECT_TYPE=''PROCEDURE'' {1}";
    static final String QUERY_PROCEDURE_PATTERN_MYSQL = "SELECT ROUTINE_NAME AS OBJECT_NAME FROM"
            + " information_schema.ROUTINES WHERE ROUTINE_SCHEMA={0} AND ROUTINE_TYPE=''PROCEDURE'' {1}";
    static final String QUERY_TYPE_PATTERN =
            "SELECT OBJECT_NAME FROM ALL_OBJECTS WHERE OWNER={0} AND OBJECT_TYPE=''TYPE'' {1}";
    static final String QUERY_TYPE_BODY_PATTERN = "SELECT OBJECT_NAME FROM ALL_OBJECTS"
            + " WHERE OWNER={0} AND OBJECT_TYPE=''TYPE BODY'' {1}";
    static final String QUERY_PACKAGE_PATTERN =
            "SELECT OBJECT_NAME FROM ALL_OBJECTS WHERE OWNER={0} AND OBJECT_TYPE=''PACKAGE'' {1}";
    static final String QUERY_PACKAGE_BODY_PATTERN = "SELECT OBJECT_NAME FROM ALL_OBJECTS"
            + " WHERE OWNER={0} AND OBJECT_TYPE=''PACKAGE BODY'' {1}";
    static final String EXCLUDED_ROLES = "''CONNECT'', ''RESOURCE'', ''DBA'', ''PUBLIC'', ''STANDBY_REPLICATION''";

    /**
     * Plain SQL quoting for direct use. EXCLUDED_ORACLE_USERS below derives the MessageFormat-safe
     * form.
     */
    static final String EXCLUDED_ORACLE_SCHEMA_NAMES = "'SYS', 'proxyro', 'standbyro', 'PUBLIC',"
            + " 'ORAAUDITOR', 'LBACSYS', '__OCEANBASE_INNER_DRC_USER'";
    /**
     * Doubling every quote survives MessageFormat: 'SYS' becomes ''SYS'' here and 'SYS' again
     * after formatting.
     */
    static final String EXCLUDED_ORACLE_USERS = EXCLUDED_ORACLE_SCHEMA_NAMES.replace("'", "''");
    /**
     * Already written with doubled quotes because it is spliced into a MessageFormat pattern.
     */
    static final String EXCLUDED_MYSQL_USERS = "''root'', ''proxyro'', ''standbyro'',"
            + " ''__OCEANBASE_INNER_DRC_USER'', ''ORAAUDITOR''";
    /**
     * Roles are listed instance-wide, so the only placeholder {0} is the include condition.
     */
    static final String QUERY_ROLE_PATTERN = "SELECT ROLE AS OBJECT_NAME FROM DBA_ROLES WHERE ROLE"
            + " NOT IN (''CONNECT'', ''RESOURCE'', ''DBA'', ''PUBLIC'', ''STANDBY_REPLICATION'') {0};";
    /**
     * Oracle users minus the excluded accounts, with {0} for the include condition.
     */
    static final String QUERY_OBJ_USER_PATTERN_ORACLE = "SELECT USERNAME AS OBJECT_NAME FROM"
            + " DBA_USERS WHERE USERNAME NOT IN (" + EXCLUDED_ORACLE_USERS + ") {0};";
    /**
     * Builds each account name as user when host is the '%' wildcard, otherwise user@host; for
     * example user app on host h gives app@h. The subquery lets NOT IN and the include condition
     * filter on the OBJECT_NAME alias.
     */
    static final String QUERY_OBJ_USER_PATTERN_MYSQL =
            "SELECT * FROM ( SELECT CASE WHEN host = ''%'' THEN user ELSE CONCAT(user, ''@'', host)"
                    + " END AS OBJECT_NAME FROM mysql.user) U WHERE OBJECT_NAME NOT IN" + " (" + EXCLUDED_MYSQL_USERS + ") {0};";

    /**
     * Ends in "where " because doQueryMacroRangeMap appends the table, version and partition
     * conditions.
     */
    static final String GET_MACRO_RANGE_SQL = "SELECT partition_id,macro_range FROM"
            + " __all_virtual_partition_sstable_macro_info where ";
    /**
     * Ends in "where " because queryServerPort appends one svr_ip/inner_port condition per leader
     * location.
     */
    static final String GET_SERVER_PORT_SQL = "SELECT svr_ip, svr_port, inner_port FROM"
            + " __all_server where ";
    /**
     * Unique-key columns per constraint for MySQL mode, joining constraints, key usage and index
     * statistics on schema, table, constraint and column. Positions are zero-based and the rows
     * are ordered by ordinal position.
     */
    static final String GET_UNIQUEKEY_OBMYSQL = "SELECT K.COLUMN_NAME AS COLUMN_NAME,"
            + " K.ORDINAL_POSITION-1 AS POSITION, C.CONSTRAINT_NAME AS CONSTRAINT_NAME"
            + " FROM information_schema.TABLE_CONSTRAINTS C, information_schema.KEY_COLUMN_USAGE AS K,"
            + " information_schema.STATISTICS AS S WHERE C.TABLE_SCHEMA=K.TABLE_SCHEMA AND"
            + " C.TABLE_NAME=K.TABLE_NAME AND C.TABLE_SCHEMA=S.TABLE_SCHEMA AND"
            + " C.TABLE_NAME=S.TABLE_NAME AND  C.CONSTRAINT_SCHEMA=K.CONSTRAINT_SCHEMA"
            + " AND C.CONSTRAINT_NAME=K.CONSTRAINT_NAME AND C.CONSTRAINT_NAME=S.INDEX_NAME"
            + " AND K.COLUMN_NAME=S.COLUMN_NAME AND C.TABLE_SCHEMA=? AND C.TABLE_NAME=?"
            + " AND C.CONSTRAINT_TYPE='UNIQUE' ORDER BY K.ORDINAL_POSITION ASC";
    /**
     * Like the query above, but it joins COLUMNS to keep only non-nullable columns and takes
     * positions from SEQ_IN_INDEX.
     */
    static final String GET_NOT_NULL_UNIQUEKEY_OBMYSQL = "SELECT L.COLUMN_NAME AS COLUMN_NAME,"
            + " S.SEQ_IN_INDEX-1 AS POSITION, C.CONSTRAINT_NAME AS CONSTRAINT_NAME FROM"
            + " information_schema.TABLE_CONSTRAINTS C, information_schema.STATISTICS AS S,"
            + " information_schema.COLUMNS L WHERE C.TABLE_SCHEMA=L.TABLE_SCHEMA AND"
            + " C.TABLE_NAME=L.TABLE_NAME AND  C.TABLE_SCHEMA=S.TABLE_SCHEMA"
            + " AND C.TABLE_NAME=S.TABLE_NAME AND C.CONSTRAINT_NAME=S.INDEX_NAME"
            + " AND L.COLUMN_NAME=S.COLUMN_NAME AND  C.TABLE_SCHEMA=? AND C.TABLE_NAME=?"
            + " AND C.CONSTRAINT_TYPE='UNIQUE' AND L.IS_NULLABLE='NO'"
            + " ORDER BY S.SEQ_IN_INDEX ASC";
    /**
     * Oracle-mode unique-key columns. The inner join to ALL_TAB_COLS drops hidden columns and
     * yields QUALIFIED_COL_NAME, and the rows are ordered by constraint name, then position.
     */
    static final String GET_UNIQUEKEY_OBORACLE = "SELECT T.QUALIFIED_COL_NAME AS COLUMN_NAME,"
            + " O.POSITION-1 AS POSITION, C.CONSTRAINT_NAME AS CONSTRAINT_NAME"
            + " FROM ALL_CONSTRAINTS C LEFT JOIN ALL_CONS_COLUMNS O ON C.OWNER=O.OWNER"
            + " AND C.TABLE_NAME=O.TABLE_NAME AND C.CONSTRAINT_NAME=O.CONSTRAINT_NAME "
            + " LEFT JOIN ALL_INDEXES I ON C.OWNER=I.OWNER AND C.TABLE_NAME=I.TABLE_NAME"
            + " AND C.INDEX_NAME=I.INDEX_NAME INNER JOIN ALL_TAB_COLS T "
            + " ON O.OWNER=T.OWNER AND O.TABLE_NAME=T.TABLE_NAME"
            + " AND O.COLUMN_NAME=T.COLUMN_NAME AND T.HIDDEN_COLUMN='NO' "
            + " WHERE C.OWNER=? AND C.TABLE_NAME=? AND C.CONSTRAINT_TYPE='U'"
            + " ORDER BY O.CONSTRAINT_NAME ASC, O.POSITION ASC";

    static final String GET_NOT_NULL_UNIQUEKEY_OBORACLE = "SELECT T.QUALIFIED_COL_NAME"
            + " AS COLUMN_NAME, O.POSITION-1 AS POSITION, C.CONSTRAINT_NAME AS CONSTRAINT_NAME"
            + " FROM ALL_CONSTRAINTS C LEFT JOIN ALL_CONS_COLUMNS O ON C.OWNER=O.OWNER"
            + " AND C.TABLE_NAME=O.TABLE_NAME AND C.CONSTRAINT_NAME=O.CONSTRAINT_NAME "
            + " LEFT JOIN ALL_INDEXES I ON C.OWNER=I.OWNER AND C.TABLE_NAME=I.TABLE_NAME"
            + " AND C.INDEX_NAME=I.INDEX_NAME "
            + " INNER JOIN ALL_TAB_COLS T ON O.OWNER=T.OWNER AND O.TABLE_NAME=T.TABLE_NAME"
            + " AND O.COLUMN_NAME=T.COLUMN_NAME AND T.HIDDEN_COLUMN='NO' "
            + " WHERE C.OWNER=? AND C.TABLE_NAME=? AND C.CONSTRAINT_TYPE='U' AND T.NULLABLE='N'"
            + " ORDER BY O.CONSTRAINT_NAME ASC, O.POSITION ASC";

    /**
     * rowkey_position>0 keeps only rowkey columns, and the third column is the zero-based
     * position. This variant reads __all_column and is used before 2.2.
     */
    static final String GET_ROWKEY_SQL21 = "SELECT column_name,data_type,rowkey_position-1"
            + " from __all_tenant t,__all_column c where t.tenant_id=c.tenant_id"
            + " and t.tenant_name=? and table_id=? and rowkey_position>0 order by rowkey_position asc";
    /**
     * Same query over __all_virtual_column, used from 2.2 on.
     */
    static final String GET_ROWKEY_SQL22 = "SELECT column_name,data_type,rowkey_position-1"
            + " from __all_tenant t,__all_virtual_column c where t.tenant_id=c.tenant_id"
            + " and t.tenant_name=? and table_id=? and rowkey_position>0 order by rowkey_position asc";

    /**
     * Set by the one-argument constructor and left null by the no-argument one. Every method that
     * opens connections through it needs it assigned first; queryDatabases does not, because it
     * uses the connection key's own manager.
     */
    protected SessionManager sessionManager;
    /**
     * Assigned by queryDatabase whenever tables are included. queryNonNullUniqueKeyMap in Oracle
     * mode and queryObOracleIndexNames fail their state checks until it is set.
     */
    protected SchemaMetaCache metaCache;
    /** 按 schemaName 缓存的 ISEQ$$_% 序列名与对应的 LAST_NUMBER */
    private final Map<String, Map<String, BigDecimal>> obOracleIdentitySequenceLastNumberCache = new HashMap<>();

    /**
     * Lists the schema names: Oracle-mode users minus the built-in accounts, or every MySQL-mode
     * schema. Any other mode yields an empty list. The connection comes from the connection key's
     * session manager, not from the field.
     */
    @Override
    public List<Database> queryDatabases(ConnectionKey connectionKey) throws Exception {
        ServerMode serverMode = connectionKey.getServerMode();
        List<Database> databases = new ArrayList<>();
        if (serverMode.isOracleMode()) {
            // A plain Statement is used, so this list keeps single quotes; it matches
            // EXCLUDED_ORACLE_SCHEMA_NAMES.
            String querySql = "SELECT USERNAME FROM ALL_USERS WHERE USERNAME NOT"
                    + " IN ('SYS', 'proxyro', 'standbyro', 'PUBLIC', 'ORAAUDITOR', 'LBACSYS', '__OCEANBASE_INNER_DRC_USER')";
            try (Connection connection = connectionKey.getSessionManager().getPooledBizConnection();
                    Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(querySql);) {
                while (resultSet.next()) {
                    databases.add(new Database(resultSet.getString("USERNAME")));
                }
            }
        } else if (serverMode.isMysqlMode()) {
            String querySql = "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA";
            try (Connection connection = connectionKey.getSessionManager().getPooledBizConnection();
                    Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(querySql);) {
                while (resultSet.next()) {
                    databases.add(new Database(resultSet.getString("SCHEMA_NAME")));
                }
            }
        }
        return databases;
    }

    @Override
    public int queryOpenCursors() throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            return JdbcExecutor.query(conn, GET_OPEN_CURSORS_SQL,
                    rs -> rs.next() ? rs.getInt("VALUE") : 0);
        }
    }

    /**
     * Removes the TABLE entries from both the allowed and the disallowed maps, so a later caller
     * no longer sees them. The non-empty check runs before that removal.
     */
    @Override
    public List<TableInfo> queryTables(ConnectionKey connectionKey, AdvancedOption option) throws Exception {
        Preconditions.checkArgument(MapUtils.isNotEmpty(option.getAllowedObjectMap()),
                "White list is empty. Please check the --table and other options!");
        ServerMode serverMode = connectionKey.getServerMode();
        // The Oracle variant excludes temporary tables, so they never reach the returned list.
        String sqlPatten = serverMode.isOracleMode() ? ORACLE_TABLE_NAME_QUERY_SQL_WITHOUT_TEMPORARY : MYSQL_TABLE_NANE_QUERY_SQL;
        String columnName = serverMode.isOracleMode() ? "OBJECT_NAME" : "TABLE_NAME";
        Set<String> includeTables = option.getAllowedObjectMap().remove(ObjectType.TABLE);
        Set<String> excludeTables = option.getDisallowedObjectMap().remove(ObjectType.TABLE);
        StringBuilder sb = new StringBuilder(128);
        if (CollectionUtils.isNotEmpty(includeTables)) {
            // The include part starts with "AND " and the exclude part with " AND ", so {1} stays
            // a valid suffix with either part or both present. With an include set {a} and an
            // exclude set {c} it reads "AND <include> AND <exclude>".
            sb.append("AND ").append(SqlUtils.buildIncludeCondition(includeTables, serverMode, columnName));
        }
        if (CollectionUtils.isNotEmpty(excludeTables)) {
            sb.append(" AND ").append(SqlUtils.buildExcludeCondition(excludeTables, serverMode, columnName));
        }
        // Only the pattern is parsed by MessageFormat; the arguments are inserted verbatim, so the
        // single quotes from quoteLiteral and the condition builders survive.
        String sql = MessageFormat.format(sqlPatten,
                quoteLiteral(connectionKey.getDatabase(), serverMode.isOracleMode()), sb);
        List<TableInfo> tables = new ArrayList<>();
        try (Connection conn = sessionManager.getPooledBizConnection();
                PreparedStatement pstmt = conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(sql));
                ResultSet rs = pstmt.executeQuery();) {
            while (rs.next()) {
                // Column 1 is TABLE_NAME in both modes because the Oracle pattern aliases
                // OBJECT_NAME to it.
                tables.add(new TableInfo(serverMode, connectionKey.getDatabase(), rs.getString(1)));
            }
        }

        return tables;
    }

    /**
     * Builds the Database model in a fixed order: custom-query shortcut, then schema-object names
     * for DDL, then column metadata, then the meta cache. Each step reads the allowed map as the
     * previous step left it.
     */
    @Override
    public Database queryDatabase(ConnectionKey connectionKey, AdvancedOption option)
            throws Exception {
        Preconditions.checkArgument(MapUtils.isNotEmpty(option.getAllowedObjectMap()),
                "White list is empty. Please check the --table and other options!");
        ServerMode serverMode = connectionKey.getServerMode();
        String databaseName = connectionKey.getDatabase();

        Database database = new Database();
        database.setServerMode(serverMode);
        // subsequentV4 is simply the negation of isPreviousV4, so later code can branch on it
        // without the ServerMode.
        database.setSubsequentV4(!serverMode.isPreviousV4());
        database.setSchemaName(databaseName);
        database.setLogicalDatabase(option.isLogicalDatabase());

        // A custom query needs no metadata. The table name is the first element the allowed TABLE
        // set yields, or CUSTOM_SQL when the set is empty, and the TableInfo carries no columns.
        if (option.isCustomQuery()) {
            Iterator<String> iter = option.getAllowedObjectMap().get(ObjectType.TABLE).iterator();
            String tableName = iter.hasNext() ? iter.next() : "CUSTOM_SQL";
            database.getTableInfoMap().put(tableName, new TableInfo(
                    serverMode, databaseName, tableName));
            return database;
        }
        // On dumps, querySchemaObjects replaces allowed-map entries with the names actually found
        // on the server.
        if (option.isDumpOperation()) {
            querySchemaObjects(database, connectionKey, option);
        }
        // Checked after querySchemaObjects because that step may have rebuilt or removed the TABLE
        // entry.
        boolean isIncludeTable = option.getAllowedObjectMap().containsKey(ObjectType.TABLE);
        // Column metadata is skipped in DDL-only mode. Logical databases query each table
        // separately, and physical ones use batched catalog queries.
        if (!option.isOnlyDdl() && isIncludeTable) {
            log.info("Querying table column metadata, this might take a while...");
            if (option.isLogicalDatabase()) {
                queryTableInfoShardingMode(database, option);
            } else {
                queryTableInfoPhysicalMode(database, option);
            }
        }
        // The meta cache is loaded whenever tables are involved, including DDL-only runs, because
        // the unique-key and index lookups read it later.
        if (isIncludeTable) {
            metaCache = SchemaMetaCache.loadFromDatabase(connectionKey, option);
        }
        return database;
    }

    /**
     * 查询导出 DDL 所需的各类 schema 对象名称
     */
    void querySchemaObjects(Database database, ConnectionKey key, AdvancedOption option)
            throws Exception {
        // In DDL-only mode table names are resolved here, because the column-metadata path that
        // would otherwise resolve them is skipped.
        if (option.containObjectType(ObjectType.TABLE) && option.isOnlyDdl()) {
            log.info("Querying `TABLE` definitions...");
            queryTableNameMap(database, option);
        }
        // Without DDL, no other object type is resolved; the table names above are still handled.
        if (!option.isIncludeDdl()) {
            return;
        }
        if (option.containObjectType(ObjectType.VIEW)) {
            log.info("Querying `VIEW` definitions...");
            queryViewInfoMap(database, option);
        }
        if (option.containObjectType(ObjectType.SEQUENCE)) {
            log.info("Querying `SEQUENCE` definitions...");
            querySequenceInfoMap(database, option);
        }
        if (option.containObjectType(ObjectType.TABLE_GROUP)) {
            // Servers before 2.2.70 can only list table groups through sys tables, so lacking sys
            // privileges there means a warning and no query.
            boolean isNoSysPwd = key.hasNoSysPrivileges();

            boolean priorTo227 = key.getServerMode().isPreviousV2270();

            log.info("Querying `TABLE_GROUP` definitions...");
            if (priorTo227 && isNoSysPwd) {
                log.warn("Dump TABLE_GROUP failed as privileges is not enough prior to"
                        + " OceanBase v2.2.70. (Required sys privileges)");
            } else {
                queryTableGroupInfoMap(database, key, option, isNoSysPwd);
            }
        }
        if (option.containObjectType(ObjectType.FUNCTION) && !key.getServerMode()
                .isPrevious("2.2.3.0")) {
            log.info("Querying `FUNCTION` definitions...");
            queryFunctionInfoMap(database, option);
        }
        if (option.containObjectType(ObjectType.PROCEDURE) && !key.getServerMode()
                .isPrevious("2.2.3.0")) {
            log.info("Querying `PROCEDURE` definitions...");
            queryProcedureInfoMap(database, option);
        }
        if (option.containObjectType(ObjectType.OBJ_USER)) {
            log.info("Querying `USER` definitions...");
            queryObjUserInfoMap(database, option);
        }
        if (option.containObjectType(ObjectType.ROLE)) {
            log.info("Querying `ROLE` definitions...");
            queryRoleInfoMap(database, option);
        }
        // 以下是 Oracle 模式特有的 ObjectType
        if (key.getServerMode().isOracleMode()) {
            // Triggers, types, packages and synonyms exist only in Oracle mode.
            queryOracleObjects(database, option);
        }
    }

    /**
     * Each branch resolves one Oracle-only type through queryObjectInfoMap with the schema as
     * placeholder value, then warns when nothing remains for that type. The last argument is the
     * column the include condition filters on.
     */
    private void queryOracleObjects(Database database, AdvancedOption option) throws Exception {
        if (option.containObjectType(ObjectType.TRIGGER)) {
            log.info("Querying `TRIGGER` definitions...");
            queryObjectInfoMap(database.getServerMode(), option,
                    new ObjectTypeQueryInfo(true, ObjectType.TRIGGER, QUERY_TRIGGER_PATTERN,
                            database.getSchemaName(), "TRIGGER_NAME"));
            if (CollectionUtils
                    .isEmpty(option.getAllowedObjectMap().get(ObjectType.TRIGGER))) {
                log.warn("No {} were found in \"{}\"", ObjectType.TRIGGER.getName(),
                        database.getSchemaName());
            }
        }
        if (option.containObjectType(ObjectType.TYPE)) {
            log.info("Querying `TYPE` definitions...");
            queryObjectInfoMap(database.getServerMode(), option,
                    new ObjectTypeQueryInfo(true, ObjectType.TYPE, QUERY_TYPE_PATTERN,
                            database.getSchemaName(), "OBJECT_NAME"));
            if (CollectionUtils
                    .isEmpty(option.getAllowedObjectMap().get(ObjectType.TYPE))) {
                log.warn("No {} were found in \"{}\"", ObjectType.TYPE.getName(),
                        database.getSchemaName());
            }
        }
        if (option.containObjectType(ObjectType.TYPE_BODY)) {
            log.info("Querying `TYPE_BODY` definitions...");
            queryObjectInfoMap(database.getServerMode(), option,
                    new ObjectTypeQueryInfo(true, ObjectType.TYPE_BODY, QUERY_TYPE_BODY_PATTERN,
                            database.getSchemaName(), "OBJECT_NAME"));
            if (CollectionUtils
                    .isEmpty(option.getAllowedObjectMap().get(ObjectType.TYPE_BODY))) {
                log.warn("No {} were found in \"{}\"", ObjectType.TYPE_BODY.getName(),
                        database.getSchemaName());
            }
        }
        if (option.containObjectType(ObjectType.PACKAGE)) {
            log.info("Querying `PACKAGE` definitions...");
            queryObjectInfoMap(database.getServerMode(), option,
                    new ObjectTypeQueryInfo(true, ObjectType.PACKAGE, QUERY_PACKAGE_PATTERN,
                            database.getSchemaName(), "OBJECT_NAME"));
            if (CollectionUtils
                    .isEmpty(option.getAllowedObjectMap().get(ObjectType.PACKAGE))) {
                log.warn("No {} were found in \"{}\"", ObjectType.PACKAGE.getName(),
                        database.getSchemaName());
            }
        }
        if (option.containObjectType(ObjectType.PACKAGE_BODY)) {
            log.info("Querying `PACKAGE_BODY` definitions...");
            queryObjectInfoMap(database.getServerMode(), option,
                    new ObjectTypeQueryInfo(true, ObjectType.PACKAGE_BODY,
                            QUERY_PACKAGE_BODY_PATTERN, database.getSchemaName(), "OBJECT_NAME"));
            if (CollectionUtils
                    .isEmpty(option.getAllowedObjectMap().get(ObjectType.PACKAGE_BODY))) {
                log.warn("No {} were found in \"{}\"", ObjectType.PACKAGE_BODY.getName(),
                        database.getSchemaName());
            }
        }
        if (option.containObjectType(ObjectType.SYNONYM)) {
            log.info("Querying `SYNONYM` definitions...");
            // The synonym pattern has three placeholders; queryObjectInfoMap fills both owner
            // slots with the quoted schema.
            queryObjectInfoMap(database.getServerMode(), option,
                    new ObjectTypeQueryInfo(true, ObjectType.SYNONYM, QUERY_SYNONYM_PATTERN,
                            database.getSchemaName(), "SYNONYM_NAME"));
            if (CollectionUtils
                    .isEmpty(option.getAllowedObjectMap().get(ObjectType.SYNONYM))) {
                log.warn("No {} were found in \"{}\"", ObjectType.SYNONYM.getName(),
                        database.getSchemaName());
            }
        }
        if (option.containObjectType(ObjectType.PUBLIC_SYNONYM)) {
            log.info("Querying `PUBLIC_SYNONYM` definitions...");
            // Public synonyms use the schema as target owner, which fills the pattern's two
            // placeholders like an ordinary object type.
            queryObjectInfoMap(database.getServerMode(), option,
                    new ObjectTypeQueryInfo(true, ObjectType.PUBLIC_SYNONYM,
                            QUERY_PUB_SYNONYM_PATTERN, database.getSchemaName(), "SYNONYM_NAME"));
            if (CollectionUtils
                    .isEmpty(option.getAllowedObjectMap().get(ObjectType.PUBLIC_SYNONYM))) {
                log.warn("No {} were found in \"{}\"", ObjectType.PUBLIC_SYNONYM.getName(),
                        database.getSchemaName());
            }
        }
    }


    /**
     * 逻辑库模式下，逐表通过 show full columns 查询指定表的列信息。
     */
    private void queryTableInfoShardingMode(Database database, AdvancedOption option)
            throws Exception {
        // Logical-database mode: each requested table is queried by name, so wildcard patterns are
        // not expanded here and the allowed TABLE entry is not put back.
        String schemaName = database.getSchemaName();
        ServerMode serverMode = database.getServerMode();

        Set<String> specifiedTables = option.getAllowedObjectMap().remove(ObjectType.TABLE);
        // k: tablename  v:<colname, columninfo>
        Map<String, LinkedHashMap<String, ColumnInfo>> tableColumnMap = new HashMap<>();
        for (String tableName : specifiedTables) {
            // Backquotes inside names are doubled so the identifier stays quoted: a table named
            // a`b becomes `a``b`.
            String sql = MessageFormat.format(MYSQL_SHARDING_META_QUERY_SQL,
                    "`" + tableName.replace("`", "``") + "`",
                    "`" + schemaName.replace("`", "``") + "`");
            LinkedHashMap<String, ColumnInfo> columnInfoMap =
                    tableColumnMap.computeIfAbsent(tableName, v -> new LinkedHashMap<>());

            try (Connection conn = sessionManager.getPooledBizConnection();
                    PreparedStatement pstmt =
                            conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(sql));
                    ResultSet rs = pstmt.executeQuery();) {
                // Fails with the message when the statement returns no rows. beforeFirst rewinds
                // so the loop below also reads the first column.
                Preconditions.checkState(rs.first(), "The table: %s is not exists.", tableName);
                rs.beforeFirst();
                // Positions follow row order from zero, so the third listed field gets position 2.
                int position = 0;
                while (rs.next()) {
                    String columnName = rs.getString("Field");
                    ColumnInfo columnInfo =
                            columnInfoMap.computeIfAbsent(columnName, v -> new ColumnInfo());
                    columnInfo.setColumnName(columnName);
                    // The whole Type text from the result is handed to the factory, so length or
                    // precision written in it is parsed there rather than taken from a separate
                    // column.
                    columnInfo.setDataType(
                            new LiteralDataTypeFactory(rs.getString("Type")).generate());
                    columnInfo.setColumnPosition(position++);
                }
            }
        }
        // SRS ids are added only after every table is read, then handlers and filters are applied
        // in buildTableInfoMap.
        fillingGeometryColumnSrsIds(serverMode, schemaName, tableColumnMap);
        database.setTableInfoMap(buildTableInfoMap(serverMode, schemaName, option, tableColumnMap));
    }

    /**
     * 查询单个 schema 中的表列信息（列名、数据类型等），再构建表信息。
     */
    private void queryTableInfoPhysicalMode(Database database, AdvancedOption option) throws Exception {
        ServerMode serverMode = database.getServerMode();
        boolean isOracle = serverMode.isOracleMode();
        // The same version boundary selects MYSQL_TABLE_META_QUERY_SQL1 in
        // buildQueryTableMetadataSqls.
        boolean priorTo2273 = serverMode.isPrevious("2.2.73");
        // Oracle temporary-table data is excluded unless this is a dump that writes DDL. An Oracle
        // load excludes them; an Oracle dump with DDL keeps them so their definitions can be
        // written.
        boolean isTempTableExcluded = isOracle && (!option.isDumpOperation() || !option.isIncludeDdl());
        // In MySQL mode before 2.2.73 the template aliases COLUMN_DEFAULT as
        // GENERATION_EXPRESSION, so virtual detection is turned off and every column counts as
        // ordinary.
        boolean isIncludeAllColumns = !isOracle && priorTo2273;

        //k: tablename  v:<colname, columninfo>
        Map<String, LinkedHashMap<String, ColumnInfo>> tableColumnMap = new HashMap<>();
        // Both TABLE entries are taken out here; the allowed one is rebuilt below from the tables
        // actually found.
        Set<String> allowedTables = option.getAllowedObjectMap().remove(ObjectType.TABLE);
        Set<String> disallowedTables = option.getDisallowedObjectMap().remove(ObjectType.TABLE);

        List<String> batchSqls = buildQueryTableMetadataSqls(database, allowedTables, disallowedTables, isTempTableExcluded);
        for (String sql : batchSqls) {
            try (Connection conn = sessionManager.getPooledBizConnection();
                    PreparedStatement pstmt =
                            conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(sql));
                    ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String table = rs.getString("TABLE_NAME");
                    // Returns null for a virtual column that the option excludes.
                    ColumnInfo columnInfo = extractColumnInfo(rs, option, isOracle, isIncludeAllColumns);
                    // Logs once per table, on its first column row.
                    if (!tableColumnMap.containsKey(table)) {
                        log.debug("Query column metadata for the table: \"{}\" finished", table);
                    }
                    // A table whose columns were all excluded as virtual never enters the map, so
                    // it is treated as not found.
                    if (columnInfo != null) {
                        tableColumnMap.computeIfAbsent(table, v -> new LinkedHashMap<>())
                                .put(columnInfo.getColumnName(), columnInfo);
                    }
                }
            }
        }

        // The new TABLE entry is a live keySet view of tableColumnMap, not a copy. It follows the
        // in-place replacement done by filterTableColumns.
        option.getAllowedObjectMap().put(ObjectType.TABLE, tableColumnMap.keySet());
        // Requested names that matched no table get a warning unless they contain '*'; those are
        // dropped silently. Only the local copy is emptied.
        if (CollectionUtils.isNotEmpty(allowedTables)) {
            List<String> specifiedTables = new ArrayList<>(allowedTables);
            specifiedTables.removeAll(option.getAllowedObjectMap().get(ObjectType.TABLE));
            if (CollectionUtils.isNotEmpty(specifiedTables)) {
                Iterator<String> iter = specifiedTables.iterator();
                while (iter.hasNext()) {
                    String tableName = iter.next();
                    if (!tableName.contains("*")) {
                        log.warn("Table: \"{}\" doesn't exist, skip it", tableName);
                    }
                    iter.remove();
                }
            }
        }

        // With no table left the schema gets an empty table map, and SRS lookup, type handlers and
        // empty-table marking are all skipped.
        if (CollectionUtils.isEmpty(option.getAllowedObjectMap().get(ObjectType.TABLE))) {
            log.warn("No table to proceed for schema: \"{}\"", database.getSchemaName());
            database.setTableInfoMap(Maps.newHashMap());
            return;
        }
        fillingGeometryColumnSrsIds(serverMode, database.getSchemaName(), tableColumnMap);
        database.setTableInfoMap(
                buildTableInfoMap(serverMode, database.getSchemaName(), option, tableColumnMap));
    }

    /**
     * 并发检查各表是否无数据，并标记到表属性上
     */
    @Override
    public void markEmptyTables(boolean isOracleMode, Map<String, TableInfo> tableInfoMap) {
        // Marks each table with one "select 1" probe, run concurrently with as many workers as the
        // connection key's concurrency.
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("Filtering out empty tables...");
        ExecutorTemplate<Integer> template = new ExecutorTemplate<>("find-empty-tables-",
                sessionManager.getConnectionKey().getConcurrency());
        for (TableInfo tableInfo : tableInfoMap.values()) {
            // Each task borrows its own pooled connection and returns 1 or 0. For example, five
            // tables of which two have no row sum to 2.
            template.submit(() -> {
                // 只需判断是否存在任意一行，select 1 避免读取所有列
                String sql = "select 1 from " + tableInfo.getSchemaTable()
                        + (isOracleMode ? " where rownum=1" : " limit 1");
                try (Connection conn = sessionManager.getPooledBizConnection()) {
                    // A result with no first row means the table is empty.
                    tableInfo.setEmptyTable(JdbcExecutor.query(conn, sql, rs -> !rs.next()));
                }
                return tableInfo.isEmptyTable() ? 1 : 0;
            });
        }
        int emptyTables = template.waitForResult().stream().mapToInt(e -> e).sum();
        // The summary line is only logged when at least one empty table was found.
        if (emptyTables > 0) {
            log.info("Found {} empty tables before executing. Elapsed: {}", emptyTables, stopwatch);
        }
    }

    /**
     * 按照 info 信息，查询出对应的 table、sequence 等对象名称
     */
    @SuppressWarnings({"checkstyle:MagicNumber"})
    private void queryObjectInfoMap(ServerMode serverMode, AdvancedOption option,
            ObjectTypeQueryInfo queryInfo) throws Exception {
        // A table-group query with an empty placeholder value uses a no-sys pattern, which has
        // only the {0} slot and needs no quoted name.
        boolean isTableGroupNoSysSql = ObjectType.TABLE_GROUP.equals(queryInfo.objectType) &&
                StringUtils.isEmpty(queryInfo.placeHolderValue);
        String quotedName = isTableGroupNoSysSql ? ""
                : quoteLiteral(queryInfo.placeHolderValue, queryInfo.isOracle);
        // The requested names are removed from the allowed map and copied. The entry is rebuilt
        // below from what the server returns.
        List<String> specifiedObjectNames = new ArrayList<>(
                option.getAllowedObjectMap().remove(queryInfo.objectType));
        // Exclusions come from the disallowed TABLE entry and are applied only when resolving
        // TABLE names.
        Set<String> excludeObjectNames = option.getDisallowedObjectMap().get(ObjectType.TABLE);
        String excludeTableSql = " ";
        if (CollectionUtils.isNotEmpty(excludeObjectNames)) {
            excludeTableSql = " AND "
                    + SqlUtils.buildExcludeCondition(excludeObjectNames,
                            serverMode, queryInfo.columnName);
        }

        // 外部没有限制对象名时，用单条不带名称限制的语句。
        // 有限制条件时，按名称分组，分别用 regexp() 或 in() 方式拼接。
        List<String> batchSqls = new ArrayList<>();
        // No requested names means one unrestricted statement. The branches only differ in how
        // many placeholders each pattern shape has.
        if (CollectionUtils.isEmpty(specifiedObjectNames)) {
            // 无特定对象名称限制
            if (isTableGroupNoSysSql || ObjectType.OBJ_USER.equals(queryInfo.objectType)
                || ObjectType.ROLE.equals(queryInfo.objectType)) {
                batchSqls.add(MessageFormat.format(queryInfo.pattern, ""));
            } else if (ObjectType.SYNONYM.equals(queryInfo.objectType)) {
                // Synonym 模式有 3 个占位符
                batchSqls.add(MessageFormat.format(queryInfo.pattern, quotedName, quotedName, ""));
            } else if (ObjectType.TABLE.equals(queryInfo.objectType)) {
                // 没有指定白名单时附加黑名单条件
                batchSqls.add(MessageFormat.format(queryInfo.pattern, quotedName, excludeTableSql));
            } else {
                batchSqls.add(MessageFormat.format(queryInfo.pattern, quotedName, ""));
            }
        } else {
            // splitObjectNames yields sets that alternate between one regexp condition and quoted
            // IN lists: the first set uses regexp, the second IN, the third regexp again.
            List<Set<String>> objectNameSets = DBUtils.splitObjectNames(specifiedObjectNames);
            boolean isRegexSql = true; // 先拼接为regexp()形式的sql；
            for (Set<String> objectNames : objectNameSets) {
                // 分批防止 SQL 过长
                for (List<String> batch : Lists.partition(Lists.newArrayList(objectNames), 128)) {
                    // With regexp, names are joined with '|' into one pattern and quoted once;
                    // with IN, each name is quoted separately. So [A, B] gives 'A|B' or 'A','B'.
                    String str = isRegexSql ? String.join("|", batch) :
                            batch.stream().map(n -> quoteLiteral(n, queryInfo.isOracle))
                                    .collect(Collectors.joining(","));
                    StringBuilder sb = new StringBuilder(128);
                    sb.append("AND ");
                    sb.append(buildIncludeCondition(queryInfo.isOracle,
                            isRegexSql, str, queryInfo.columnName));
                    // These branches mirror the unrestricted ones, with the include condition in
                    // the last slot. For TABLE the exclude condition follows the include
                    // condition.
                    if (isTableGroupNoSysSql || ObjectType.ROLE.equals(queryInfo.objectType)
                            || ObjectType.OBJ_USER.equals(queryInfo.objectType)) {
                        batchSqls.add(MessageFormat.format(queryInfo.pattern, sb));
                    } else if (ObjectType.SYNONYM.equals(queryInfo.objectType)) {
                        batchSqls.add(MessageFormat.format(queryInfo.pattern,
                                quotedName, quotedName, sb));
                    } else if (ObjectType.TABLE.equals(queryInfo.objectType)) {
                        sb.append(excludeTableSql);
                        batchSqls.add(MessageFormat.format(queryInfo.pattern, quotedName, sb));
                    } else {
                        batchSqls.add(MessageFormat.format(queryInfo.pattern, quotedName, sb));
                    }
                }
                isRegexSql = !isRegexSql;
            }
        }

        // Only the tenant-scoped table-group patterns read sys tables, so only they borrow a sys
        // connection.
        boolean isNeedSysConnection = ObjectType.TABLE_GROUP.equals(queryInfo.objectType)
                && !isTableGroupNoSysSql;
        for (String sql : batchSqls) {
            try (Connection conn = isNeedSysConnection ? sessionManager.getPooledSysConnection()
                    : sessionManager.getPooledBizConnection()) {
                // The results of every batch are merged into one HashSet, so names returned by
                // more than one batch appear once.
                option.getAllowedObjectMap().computeIfAbsent(queryInfo.objectType, v -> new HashSet<>())
                        .addAll(JdbcExecutor.queryList(conn, sql, rs -> {
                            List<String> objectList = new ArrayList<>(16);
                            while (rs.next()) {
                                // Table-name patterns return TABLE_NAME; every other pattern
                                // aliases its result to OBJECT_NAME.
                                String colName = ObjectType.TABLE.equals(queryInfo.objectType)
                                        ? "TABLE_NAME" : "OBJECT_NAME";
                                // Table patterns alias their result to TABLE_NAME and every other
                                // pattern to OBJECT_NAME.
                                objectList.add(rs.getString(colName));
                            }
                            return objectList;
                        }));
            }
        }
        // Names are compared with exact string equality, so a requested name that differs from the
        // stored one, even only in case, is reported as missing. Names containing '*' are dropped
        // without a warning.
        if (CollectionUtils.isNotEmpty(specifiedObjectNames)) {
            specifiedObjectNames.removeAll(option.getAllowedObjectMap().get(queryInfo.objectType));
            if (CollectionUtils.isNotEmpty(specifiedObjectNames)) {
                Iterator<String> iter = specifiedObjectNames.iterator();
                while (iter.hasNext()) {
                    String objectName = iter.next();
                    if (!objectName.contains("*")) {
                        log.warn("Ignore the {}: {} that doesn't exists in the schema",
                                queryInfo.objectType.getName(), objectName);
                    }
                    iter.remove();
                }
            }
        }
    }

    /**
     * Oracle uses the variant that keeps temporary tables. The include condition filters on
     * OBJECT_NAME while the result is read from its TABLE_NAME alias.
     */
    private void queryTableNameMap(Database database, AdvancedOption option) throws Exception {
        boolean isOracle = database.getServerMode().isOracleMode();
        String pattern = isOracle ? ORACLE_TABLE_NAME_QUERY_SQL : MYSQL_TABLE_NANE_QUERY_SQL;
        String conditionStr = isOracle ? "OBJECT_NAME" : "TABLE_NAME";
        queryObjectInfoMap(database.getServerMode(), option,
                new ObjectTypeQueryInfo(isOracle, ObjectType.TABLE, pattern,
                        database.getSchemaName(), conditionStr));
        if (CollectionUtils.isEmpty(option.getAllowedObjectMap().get(ObjectType.TABLE))) {
            log.warn("No {} were found in \"{}\"", ObjectType.TABLE.getName(),
                    database.getSchemaName());
        }
    }

    /**
     * In Oracle mode the include condition filters on VIEW_NAME; in MySQL mode on TABLE_NAME of
     * information_schema.VIEWS.
     */
    private void queryViewInfoMap(Database database, AdvancedOption option)
            throws Exception {
        boolean isOracle = database.getServerMode().isOracleMode();
        String pattern = isOracle ? QUERY_VIEW_PATTERN_ORACLE : QUERY_VIEW_PATTERN_MYSQL;
        String conditionStr = isOracle ? "VIEW_NAME" : "TABLE_NAME";
        queryObjectInfoMap(database.getServerMode(), option,
                new ObjectTypeQueryInfo(isOracle, ObjectType.VIEW, pattern,
                        database.getSchemaName(), conditionStr));
        if (CollectionUtils.isEmpty(option.getAllowedObjectMap().get(ObjectType.VIEW))) {
            log.warn("No {} were found in \"{}\"", ObjectType.VIEW.getName(),
                    database.getSchemaName());
        }
    }

    protected void queryTableGroupInfoMap(Database database, ConnectionKey connectionKey,
            AdvancedOption option, boolean hasNoSysPrivilege) throws Exception {
        // An empty placeholder value makes queryObjectInfoMap treat the pattern as no-sys and use
        // a business connection. A tenant name selects a tenant-scoped pattern and a sys
        // connection.
        boolean isOracle = database.isOracleMode();
        String placeHolderValue = "";
        String pattern;
        if (hasNoSysPrivilege || database.isSubsequentV4()) {
            pattern = isOracle ? QUERY_TABLE_GROUP_PATTERN_NO_SYS_ORACLE
                    : QUERY_TABLE_GROUP_PATTERN_NO_SYS_MYSQL;
        } else {
            // The tenant-scoped pattern depends on whether the server is before 2.2.
            pattern = connectionKey.getServerMode().isPrevious("2.2") ? QUERY_TABLE_GROUP_PATTERN_V1
                    : QUERY_TABLE_GROUP_PATTERN_V2;
            placeHolderValue = connectionKey.getTenant();
        }
        queryObjectInfoMap(database.getServerMode(), option,
                new ObjectTypeQueryInfo(isOracle, ObjectType.TABLE_GROUP, pattern,
                        placeHolderValue,
                        "tablegroup_name"));
        if (CollectionUtils.isEmpty(option.getAllowedObjectMap().get(ObjectType.TABLE_GROUP))) {
            log.warn("No {} are exist in the tenant: \"{}\"", ObjectType.TABLE_GROUP.getName(),
                    connectionKey.getTenant());
        }
    }

    private void querySequenceInfoMap(Database database, AdvancedOption option) throws Exception {
        // In MySQL mode, when isPreviousV3230 holds, the method returns before querying, so the
        // allowed SEQUENCE entry keeps whatever was requested.
        boolean isOracle = database.isOracleMode();
        // 低版本 MySQL 模式不查询 SEQUENCE
        if (!isOracle && database.getServerMode().isPreviousV3230()) {
            return;
        }

        String pattern = isOracle ? QUERY_SEQUENCE_PATTERN_ORACLE : QUERY_SEQUENCE_PATTERN_MYSQL;
        queryObjectInfoMap(database.getServerMode(), option,
                new ObjectTypeQueryInfo(isOracle, ObjectType.SEQUENCE, pattern,
                        database.getSchemaName(), "SEQUENCE_NAME")
        );
        if (CollectionUtils.isEmpty(option.getAllowedObjectMap().get(ObjectType.SEQUENCE))) {
            log.warn("No {} were found in \"{}\"", ObjectType.SEQUENCE.getName(),
                    database.getSchemaName());
        }
    }

    /**
     * Functions filter on OBJECT_NAME in Oracle mode and on ROUTINE_NAME from
     * information_schema.ROUTINES in MySQL mode.
     */
    private void queryFunctionInfoMap(Database database, AdvancedOption option)
            throws Exception {
        boolean isOracle = database.isOracleMode();
        String pattern =
                isOracle ? QUERY_FUNCTION_PATTERN_ORACLE : QUERY_FUNCTION_PATTERN_MYSQL;
        String conditionStr = isOracle ? "OBJECT_NAME" : "ROUTINE_NAME";
        queryObjectInfoMap(database.getServerMode(), option,
                new ObjectTypeQueryInfo(isOracle, ObjectType.FUNCTION, pattern,
                        database.getSchemaName(), conditionStr));
        if (CollectionUtils.isEmpty(option.getAllowedObjectMap().get(ObjectType.FUNCTION))) {
            log.warn("No {} were found in \"{}\"", ObjectType.FUNCTION.getName(),
                    database.getSchemaName());
        }
    }

    /**
     * Procedures follow the same column choice as functions: OBJECT_NAME in Oracle mode,
     * ROUTINE_NAME in MySQL mode.
     */
    private void queryProcedureInfoMap(Database database, AdvancedOption option) throws Exception {
        boolean isOracle = database.isOracleMode();
        String pattern =
                isOracle ? QUERY_PROCEDURE_PATTERN_ORACLE : QUERY_PROCEDURE_PATTERN_MYSQL;
        String conditionStr = isOracle ? "OBJECT_NAME" : "ROUTINE_NAME";
        queryObjectInfoMap(database.getServerMode(), option,
                new ObjectTypeQueryInfo(isOracle, ObjectType.PROCEDURE, pattern,
                        database.getSchemaName(), conditionStr));
        if (CollectionUtils.isEmpty(option.getAllowedObjectMap().get(ObjectType.PROCEDURE))) {
            log.warn("No {} were found in \"{}\"", ObjectType.PROCEDURE.getName(),
                    database.getSchemaName());
        }
    }

    private void queryObjUserInfoMap(Database database, AdvancedOption option)
            throws Exception {
        boolean isOracle = database.isOracleMode();
        String pattern = isOracle ? QUERY_OBJ_USER_PATTERN_ORACLE : QUERY_OBJ_USER_PATTERN_MYSQL;
        // MySQL filters on the OBJECT_NAME alias built from user and host in the subquery, so
        // requested names must use that user@host form.
        String conditionStr = isOracle ? "USERNAME" : "OBJECT_NAME";
        queryObjectInfoMap(database.getServerMode(), option,
                new ObjectTypeQueryInfo(isOracle, ObjectType.OBJ_USER, pattern,
                        database.getSchemaName(), conditionStr));
        if (CollectionUtils.isEmpty(option.getAllowedObjectMap().get(ObjectType.OBJ_USER))) {
            log.warn("No {} were found in \"{}\"", ObjectType.OBJ_USER.getName(),
                    database.getSchemaName());
        }
    }

    /**
     * Both modes share QUERY_ROLE_PATTERN, whose only slot is the include condition, so the schema
     * name passed here is not placed into the SQL.
     */
    private void queryRoleInfoMap(Database database, AdvancedOption option) throws Exception {
        boolean isOracle = database.isOracleMode();
        queryObjectInfoMap(database.getServerMode(), option,
                new ObjectTypeQueryInfo(isOracle, ObjectType.ROLE, QUERY_ROLE_PATTERN,
                        database.getSchemaName(), "ROLE"));
        if (CollectionUtils.isEmpty(option.getAllowedObjectMap().get(ObjectType.ROLE))) {
            log.warn("No {} were found in \"{}\"", ObjectType.ROLE.getName(),
                    database.getSchemaName());
        }
    }

    /**
     * Groups unique-key columns by constraint name, with constraints in first-seen order. Rows
     * (id, UK1), (name, UK2), (age, UK2) give {UK1=[id], UK2=[name, age]}. Only an exact MYSQL
     * mode uses the MySQL query; any other mode uses the Oracle one.
     */
    @Override
    public Map<String, List<String>> queryUniqueKeyMap(ServerMode serverMode, String schemaName,
            String tableName) throws Exception {
        log.info("Querying unique key for table \"{}\"...", tableName);
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            String sql = ServerMode.MYSQL.equals(serverMode) ? GET_UNIQUEKEY_OBMYSQL
                    : GET_UNIQUEKEY_OBORACLE;
            Object[] args = {schemaName, tableName};
            return JdbcExecutor.query(conn, sql, args, rs -> {
                Map<String, List<String>> uniqueKeyMap = new LinkedHashMap<>(8);
                while (rs.next()) {
                    uniqueKeyMap.computeIfAbsent(rs.getString(3), v -> new ArrayList<>())
                            .add(rs.getString(1));
                }
                return uniqueKeyMap;
            });
        }
    }

    /**
     * In Oracle mode the answer comes from the meta cache and falls back to an empty map when the
     * cache or the table has no entry. In MySQL mode the server is queried and column names are
     * unquoted.
     */
    @Override
    public Map<String, List<String>> queryNonNullUniqueKeyMap(ServerMode serverMode, String schemaName,
            String tableName) throws Exception {
        // OB oracle 模式：使用 meta cache 中的数据
        if (serverMode.isOracleMode()) {
            Preconditions.checkState(metaCache != null, "The `metaCache` has not been initialized");
            return metaCache.getObOracleTableUkCache().map(m -> m.getOrDefault(tableName, new HashMap<>()))
                    .orElse(new HashMap<>());
        }
        // MySQL 模式：动态查询数据库
        log.info("Querying unique key(with non-null columns) for table \"{}\"...", tableName);
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            String sql = GET_NOT_NULL_UNIQUEKEY_OBMYSQL;
            Object[] args = {schemaName, tableName};
            return JdbcExecutor.query(conn, sql, args, rs -> {
                Map<String, List<String>> uniqueKeyMap = new LinkedHashMap<>(8);
                while (rs.next()) {
                    uniqueKeyMap.computeIfAbsent(rs.getString(3), v -> new ArrayList<>())
                            .add(StringUtils.unquoteColumnIdentifier(rs.getString(1), serverMode));
                }
                return uniqueKeyMap;
            });
        }
    }

    /**
     * Reads rowkey columns from sys tables as name, data type code and zero-based position. Any
     * failure is logged and an empty list is returned instead of thrown.
     */
    @Override
    public List<RowKey> queryRowKeys(ServerMode serverMode, String tenantName, long tableId) {
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            String sql = serverMode.isPrevious("2.2") ? GET_ROWKEY_SQL21 : GET_ROWKEY_SQL22;
            Object[] args = {tenantName, tableId};
            return JdbcExecutor.queryList(conn, sql, args, rs -> {
                List<RowKey> rowKeys = new ArrayList<>(8);
                while (rs.next()) {
                    rowKeys.add(
                        new RowKey(rs.getString(1), rs.getInt(2), rs.getInt(3)));
                }
                return rowKeys;
            });
        } catch (Exception e) {
            log.error("Query row keys failed. tenant: {}, table: {}", tenantName, tableId, e);
            return Lists.newArrayList();
        }
    }

    /**
     * The input maps partition id to "ip:innerPort". The method groups partitions by leader,
     * translates inner ports to service ports, runs one macro-range query per leader and merges
     * the partition-to-range maps.
     */
    @Override
    public Map<Long, List<String>> queryMacroRangeMap(Map<Long, String> leaderLocationMap,
            long tableId, long version) throws Exception {
        Preconditions.checkArgument(MapUtils.isNotEmpty(leaderLocationMap),
                "Leader location map is empty. table id: %s", tableId);
        // Distinct leader locations with null removed drive a single port lookup for all of them.
        Set<String> serverParameters = new HashSet<>(leaderLocationMap.values());
        serverParameters.remove(null);
        Map<String, String> serverMap = queryServerPort(serverParameters);
        Map<String, List<StringBuilder>> leaderServer2Locations = new HashMap<>();
        // Partitions with a null leader are logged and dropped; the others are grouped by their
        // location string.
        leaderLocationMap.entrySet().stream()
                .filter(e -> {
                    if (e.getValue() == null) {
                        log.error("The leader location is null. table id: {},"
                                + " partition id: {}", tableId, e.getKey());
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.groupingBy(Map.Entry::getValue))
                .forEach((k, v) -> {
                    List<StringBuilder> parameters = leaderServer2Locations
                        .computeIfAbsent(k, server -> new ArrayList<>());
                    parameters.addAll(v.stream()
                        .map(e -> {
                            // Partition 7 led by "h:p" gives "(partition_id='7' AND svr_ip='h' AND
                            // svr_port=s)", where s is the svr_port that the lookup found for h:p.
                            String[] locations = e.getValue().split(":");
                            StringBuilder parameter = new StringBuilder(64);
                            parameter.append("(partition_id='").append(e.getKey()).append("'");
                            parameter.append(" AND svr_ip='").append(locations[0]).append("'");
                            parameter.append(" AND svr_port=")
                                .append(serverMap.get(e.getValue())).append(")");
                            return parameter;
                        }).collect(Collectors.toList()));
                });
        // If every leader location was null there is nothing to query, so the call fails.
        Preconditions.checkArgument(MapUtils.isNotEmpty(leaderServer2Locations),
                "Can't find leader location. table id: %s", tableId);
        long size = leaderServer2Locations.values().stream().mapToLong(Collection::size).sum();
        // The gap is the number of dropped partitions: 10 partitions with 2 null leaders log 2.
        if (leaderLocationMap.size() != size) {
            log.error("There are {} partition's leader location is missing ....",
                    leaderLocationMap.size() - size);
        }

        // The pool has exactly one thread per leader server.
        ThreadPoolExecutor queryMacroRangeExecutor = new ThreadPoolExecutor(
                leaderServer2Locations.size(),
                leaderServer2Locations.size(), 0L,
                TimeUnit.SECONDS, new LinkedBlockingDeque<>(),
                new NamedThreadFactory("query-macro-range-"));
        try {
            CompletionService<Map<Long, List<String>>> completionService =
                    new ExecutorCompletionService<>(queryMacroRangeExecutor);
            List<Map.Entry<String, List<StringBuilder>>> builders =
                    new ArrayList<>(leaderServer2Locations.entrySet());
            // Leaders from index 1 on are submitted, index 0 runs on the calling thread, and then
            // one take() is made per submitted task. With 3 leaders that is 2 tasks, 1 inline
            // query and 2 takes. get() rethrows a task failure wrapped in ExecutionException.
            for (int i = 1; i < builders.size(); i++) {
                Map.Entry<String, List<StringBuilder>> item = builders.get(i);
                completionService
                    .submit(() -> doQueryMacroRangeMap(tableId, version,
                            item.getKey(), item.getValue()));
            }
            Map<Long, List<String>> res = new HashMap<>(
                doQueryMacroRangeMap(tableId, version,
                    builders.get(0).getKey(), builders.get(0).getValue()));
            for (int i = 1; i < builders.size(); i++) {
                res.putAll(completionService.take().get());
            }
            return res;
        } finally {
            // shutdownNow runs on success and failure alike and interrupts tasks still running
            // after an early exit.
            queryMacroRangeExecutor.shutdownNow();
        }
    }

    private Map<Long, List<String>> doQueryMacroRangeMap(long tableId, long frozenVersion,
            String leaderServer,
            List<StringBuilder> parameters) throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("Begin to query macro range...");
        // Every statement shares the table and frozen-version prefix, followed by the OR-ed
        // partition conditions.
        StringBuilder wherePrefix = new StringBuilder(64);
        wherePrefix.append("table_id='").append(tableId)
                .append("' AND data_version='").append(frozenVersion).append("' AND ");
        List<StringBuilder> whereClauses = new ArrayList<>();
        // At most 200 partition conditions per statement: 450 partitions give statements of 200,
        // 200 and 50, all run on one sys connection.
        for (List<StringBuilder> list : Lists.partition(parameters, 200)) {
            StringBuilder whereClause = new StringBuilder(1024);
            whereClause.append(wherePrefix).append("(").append(String.join(" OR ", list))
                    .append(")");
            whereClauses.add(whereClause);
        }

        Map<Long, List<String>> macroRangeMap = new HashMap<>();
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            for (StringBuilder whereClause : whereClauses) {
                macroRangeMap.putAll(JdbcExecutor.queryMap(conn, GET_MACRO_RANGE_SQL + whereClause, rs -> {
                    Map<Long, List<String>> partitionMacroMap = new HashMap<>();
                    while (rs.next()) {
                        Long partitionId = rs.getLong("partition_id");
                        String macroRange = rs.getString("macro_range");
                        partitionMacroMap.computeIfAbsent(partitionId, v -> new ArrayList<>())
                                .add(macroRange);
                    }
                    return partitionMacroMap;
                }));
            }
        }
        log.info("Query macro range succeed. server: {}, table id: {}, version: {}, partition"
                        + " count: {}, Elapsed: {}", leaderServer, tableId, frozenVersion,
                parameters.size(), stopwatch);
        return macroRangeMap;
    }

    private Map<String, String> queryServerPort(Set<String> serverParameters) throws Exception {
        // Each "ip:innerPort" becomes one OR-ed condition. The result key is rebuilt as
        // svr_ip:inner_port so it matches the leader location strings used as lookup keys.
        String whereClause = serverParameters.stream().map(serverParameter -> {
            String[] locations = serverParameter.split(":");
            return "(svr_ip='" + locations[0] + "' AND inner_port=" + locations[1] + ")";
        }).collect(Collectors.joining(" OR "));

        try (Connection conn = sessionManager.getPooledSysConnection()) {
            String sql = GET_SERVER_PORT_SQL + whereClause;
            Map<String, String> serverMap = new HashMap<>();
            return JdbcExecutor.query(conn, sql, rs -> {
                while (rs.next()) {
                    String svrIp = rs.getString("svr_ip");
                    String svrPort = rs.getString("svr_port");
                    String innerPort = rs.getString("inner_port");
                    serverMap.put(svrIp + ":" + innerPort, svrPort);
                }
                return serverMap;
            });
        }
    }

    @Override
    public List<String> queryObOracleIndexNames(String schemaName, String tableName) {
        // Both checks fail fast, so the cache must have been loaded with index names before this
        // call. A table without an entry yields an empty list.
        Preconditions.checkState(metaCache != null, "The `meta cache` has not been initialized");
        Optional<Map<String, List<String>>> idxCacheOptional = metaCache.getObOracleTableIdxCache();
        Preconditions.checkState(idxCacheOptional.isPresent(), "The index names cache has not been initialized");
        return idxCacheOptional.map(m -> m.getOrDefault(tableName, new ArrayList<>()))
                .orElseGet(Lists::newArrayList);
    }

    /**
     * synchronized, so concurrent callers for one schema query the server only once. Later calls
     * return the cached read-only map.
     */
    @Override
    public synchronized Map<String, BigDecimal> queryObOracleIdentitySequenceLastNumbers(String schemaName)
            throws SQLException {
        Map<String, BigDecimal> cached = obOracleIdentitySequenceLastNumberCache.get(schemaName);
        if (cached != null) {
            // 已查询过，下次不再访问
            return cached;
        }
        JdbcTemplate jdbc = new JdbcTemplate(sessionManager);
        Map<String, BigDecimal> loaded = jdbc.query(GET_OB_ORACLE_IDENTITY_SEQUENCE_LAST_NUMBERS, new Object[] {schemaName},
                rs -> {
                    Map<String, BigDecimal> result = new LinkedHashMap<>();
                    while (rs.next()) {
                        String name = rs.getString("SEQUENCE_NAME");
                        if (name != null) {
                            // Rows with a null name are skipped. getBigDecimal keeps the full
                            // LAST_NUMBER value.
                            result.put(name, rs.getBigDecimal("LAST_NUMBER"));
                        }
                    }
                    return result;
                });
        // 缓存只读视图
        Map<String, BigDecimal> immutable = Collections.unmodifiableMap(loaded);
        obOracleIdentitySequenceLastNumberCache.put(schemaName, immutable);
        return immutable;
    }

    /**
     * 按表名过滤条件分批构建列元数据查询 SQL
     */
    private List<String> buildQueryTableMetadataSqls(Database database, Collection<String> specifiedTables,
            Collection<String> excludedTables, boolean isTemporaryTableExcluded) {
        // Builds the physical-mode column statements: one unrestricted statement when no names are
        // requested, otherwise batches of 128 names, each with the exclude and temporary-table
        // conditions repeated.
        String schemaName = database.getSchemaName();
        ServerMode serverMode = database.getServerMode();
        boolean isOracle = serverMode.isOracleMode();
        // 版本差异
        String template;
        // The template is chosen per mode and version boundary, matching the columns
        // extractColumnInfo expects.
        if (isOracle) {
            template = serverMode.isPreviousV4() ?
                    ORACLE_TABLE_META_QUERY_SQL_V3 : ORACLE_TABLE_META_QUERY_SQL_V4;
        } else {
            template = serverMode.isPrevious("2.2.73") ?
                    MYSQL_TABLE_META_QUERY_SQL1 : MYSQL_TABLE_META_QUERY_SQL2;
        }

        List<String> batchSqls = new ArrayList<>();
        if (CollectionUtils.isEmpty(specifiedTables)) {
            StringBuilder sb = new StringBuilder(256);
            if (CollectionUtils.isNotEmpty(excludedTables)) {
                sb.append("AND ").append(SqlUtils.buildExcludeCondition(excludedTables, serverMode, "C.TABLE_NAME"));
            }
            if (isTemporaryTableExcluded) {
                // The O alias exists only in the Oracle templates, and this flag is only set in
                // Oracle mode. The quotes stay single because the text is a MessageFormat
                // argument, not part of the pattern.
                sb.append(" AND O.TEMPORARY='N' ");
                log.info("Temporary tables will export table definitions but not meaningless table data.");
            }
            batchSqls.add(MessageFormat.format(template, quoteLiteral(schemaName, isOracle), sb));
        } else {
            List<Set<String>> objectNameSets = DBUtils.splitObjectNames(specifiedTables);
            boolean isRegexSql = true; // 先拼接为regexp()形式的sql；
            for (Set<String> objectNames : objectNameSets) {
                // 分批防止 SQL 过长
                for (List<String> batch : Lists.partition(Lists.newArrayList(objectNames), 128)) {
                    String str = isRegexSql ? String.join("|", batch) :
                            batch.stream().map(n -> quoteLiteral(n, isOracle)).collect(Collectors.joining(","));
                    StringBuilder sb = new StringBuilder(128);
                    sb.append("AND ");
                    sb.append(buildIncludeCondition(isOracle, isRegexSql, str, "C.TABLE_NAME"));
                    if (CollectionUtils.isNotEmpty(excludedTables)) {
                        sb.append(" AND ").append(SqlUtils.buildExcludeCondition(excludedTables,
                                serverMode, "C.TABLE_NAME"));
                    }
                    if (isTemporaryTableExcluded) {
                        sb.append(" AND O.TEMPORARY='N' ");
                    }
                    batchSqls.add(MessageFormat.format(template, quoteLiteral(schemaName, isOracle), sb));
                }
                // Here only the first set uses regexp; every later set uses IN lists.
                isRegexSql = false;
            }
        }
        return batchSqls;
    }

    /**
     * Oracle gives regexp_like(col,'A|B'), MySQL gives col regexp('A|B'). The IN form is col IN
     * ('A','B'), and its values arrive already quoted.
     */
    private StringBuilder buildIncludeCondition(boolean isOracleMode, boolean isRegexSql, String regex, String columnName) {
        StringBuilder sb = new StringBuilder(128);
        if (isRegexSql) {
            if (isOracleMode) {
                sb.append("regexp_like(").append(columnName).append(",");
            } else {
                sb.append(columnName).append(" regexp(");
            }
            return sb.append(quoteLiteral(regex, isOracleMode)).append(")");
        } else {
            return sb.append(columnName).append(" IN (").append(regex).append(")");
        }
    }

    /**
     * 将字符串转为 SQL 字符串字面量（MySQL 模式下同时转义反斜杠）
     */
    private static String quoteLiteral(String value, boolean isOracleMode) {
        // String.valueOf turns null into the text null. Examples: O'Brien becomes 'O''Brien', and
        // in MySQL mode a\b becomes 'a\\b'.
        String escaped = String.valueOf(value);
        if (!isOracleMode) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return "'" + escaped.replace("'", "''") + "'";
    }

    /**
     * OB MySQL 模式下，通过 information_schema.ST_GEOMETRY_COLUMNS 补充几何列的 SRS_ID。
     */
    private void fillingGeometryColumnSrsIds(ServerMode serverMode, String schemaName,
            Map<String, LinkedHashMap<String, ColumnInfo>> tableColumnMap) {
        // Only MySQL mode has this lookup. Tables without a geometry-typed column are skipped, so
        // at most one query runs per geometry table.
        if (serverMode == null || !serverMode.isMysqlMode() || MapUtils.isEmpty(tableColumnMap)) {
            return;
        }
        for (Map.Entry<String, LinkedHashMap<String, ColumnInfo>> entry : tableColumnMap.entrySet()) {
            String tableName = entry.getKey();
            LinkedHashMap<String, ColumnInfo> columns = entry.getValue();
            boolean hasGeometry = false;
            for (ColumnInfo columnInfo : columns.values()) {
                if (columnInfo.getDataType() != null
                        && JdbcType.isMysqlGeometryType(columnInfo.getDataType().getDataTypeName())) {
                    hasGeometry = true;
                    break;
                }
            }
            if (!hasGeometry) {
                continue;
            }
            try (Connection conn = sessionManager.getPooledBizConnection();
                    PreparedStatement pstmt =
                            conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(MYSQL_GEOMETRY_COLUMNS_QUERY_SQL))) {
                pstmt.setString(1, schemaName);
                pstmt.setString(2, tableName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        String columnName = rs.getString("COLUMN_NAME");
                        // The column names returned may differ in case from the stored keys, hence
                        // the case-insensitive fallback.
                        ColumnInfo columnInfo = findColumnInfoIgnoreCase(columns, columnName);
                        if (columnInfo == null) {
                            continue;
                        }
                        int srsId = rs.getInt("SRS_ID");
                        // An SQL NULL SRS_ID leaves the column's SRS id unset instead of 0.
                        if (!rs.wasNull()) {
                            columnInfo.setSrsId(srsId);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure is logged and affects only this table; the loop continues with the
                // rest.
                log.warn("Failed to query geometry column SRS_ID for table: {}. {}", tableName, e.getMessage());
            }
        }
    }

    /**
     * 根据列名查找 {@link ColumnInfo}，优先精确匹配，其次忽略大小写匹配。
     *
     * @param columns 表结构信息的列映射
     * @param columnName 从 information_schema.ST_GEOMETRY_COLUMNS 查询到的列名
     * @return 匹配到的 {@link ColumnInfo}，未找到则返回 {@code null}
     */
    private static ColumnInfo findColumnInfoIgnoreCase(Map<String, ColumnInfo> columns, String columnName) {
        if (columns == null || columnName == null) {
            return null;
        }
        ColumnInfo columnInfo = columns.get(columnName);
        if (columnInfo != null) {
            return columnInfo;
        }
        // Falls back to a linear scan and returns the first case-insensitive match in column
        // order.
        for (Map.Entry<String, ColumnInfo> entry : columns.entrySet()) {
            if (columnName.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 从结果集中提取单列元数据（类型、是否可空、是否虚拟列等）；需排除虚拟列时返回 null
     */
    private ColumnInfo extractColumnInfo(ResultSet rs, AdvancedOption option, boolean isOracle,
            boolean includeAllColumns) throws Exception {
        // The type name is lower-cased with the root locale so the factory sees the same text in
        // every locale. getInt reads SQL NULL precision as 0.
        LiteralDataTypeFactory factory =
                new LiteralDataTypeFactory(rs.getString("DATA_TYPE").toLowerCase(Locale.ROOT));
        factory.setPrecision(rs.getInt("DATETIME_PRECISION"));
        String columnName = rs.getString("COLUMN_NAME");
        if (!isOracle) {
            // MySQL-mode column names are lower-cased, so map keys and whitelists compare in lower
            // case.
            columnName = StringUtils.isEmpty(columnName) ? columnName : columnName.toLowerCase();
        }
        int columnPosition = rs.getInt("COLUMN_POSITION");
        // Both "YES" and "Y" start with Y, so either mode's catalog value marks the column
        // nullable.
        boolean nullable = rs.getString("NULLABLE").startsWith("Y");
        // When includeAllColumns is true this stays false and no column is treated as virtual.
        // Otherwise Oracle checks VIRTUAL_COLUMN and MySQL checks for a non-empty generation
        // expression.
        boolean isVirtualColumn = !includeAllColumns;
        if (isOracle) {
            isVirtualColumn &= "YES".equalsIgnoreCase(rs.getString("VIRTUAL_COLUMN"));
        } else {
            isVirtualColumn &= StringUtils.isNotEmpty(rs.getString("GENERATION_EXPRESSION"));
        }
        if (isVirtualColumn && option.isExcludeVirtualColumns()) {
            return null;
        }
        ColumnInfo columnInfo =
                new ColumnInfo(columnName, factory.generate(), nullable, columnPosition);
        columnInfo.setVirtual(isVirtualColumn);
        return columnInfo;
    }

    /**
     * 根据列信息构建 TableInfo，并为每列预先创建 TypeHandler。
     */
    private Map<String, TableInfo> buildTableInfoMap(ServerMode serverMode, String schemaName,
            AdvancedOption option,
            Map<String, LinkedHashMap<String, ColumnInfo>> tableColumnMap) {
        // Type handlers are built from the unfiltered columns, so columns dropped by
        // filterTableColumns still have handlers. Only an exact MYSQL mode counts as MySQL here.
        boolean isMySqlMode = ServerMode.MYSQL.equals(serverMode);
        Map<String, Map<String, TypeHandler<?>>> tableTypeHandlerMap = Maps.newHashMap();
        tableColumnMap.forEach((tableName, tableValue) -> {
            Map<String, TypeHandler<?>> columnTypeHandlers = tableTypeHandlerMap
                    .computeIfAbsent(tableName, v -> Maps.newConcurrentMap());
            tableValue.forEach((k, v) -> {
                TypeHandler handler = columnTypeHandlers.put(k, TypeHandlerFactory
                        .createTypeHandler(v.getDataType(), isMySqlMode, option));
            });
            if (option.isHiddenPrimaryKeyEnabled()) {
                // The hidden primary key gets a BigInteger handler under the __pk_increment key.
                columnTypeHandlers.put("__pk_increment", new BigIntegerTypeHandler());
            }
        });
        // 列过滤前拷贝一份完整数据，以便提取过滤前的类型信息
        Map<String, LinkedHashMap<String, ColumnInfo>> allColumnInfoMap = new HashMap<>(tableColumnMap);
        filterTableColumns(tableColumnMap, option);
        Map<String, Map<String, MapObject>> columnNameMap = option.getColumnNameMapping();
        Map<String, TableInfo> tableInfoMap = new HashMap<>(tableColumnMap.size());
        for (Map.Entry<String, LinkedHashMap<String, ColumnInfo>> entry : tableColumnMap.entrySet()) {
            String tableName = entry.getKey();
            Map<String, ColumnInfo> columnInfoMap = tableColumnMap.get(tableName);
            // Tables without a mapping get an empty map.
            Map<String, MapObject> columnIndexMap = columnNameMap.getOrDefault(tableName, new LinkedHashMap<>());
            if (MapUtils.isNotEmpty(columnIndexMap)) {
                for (Map.Entry<String, ColumnInfo> e : columnInfoMap.entrySet()) {
                    // 用实际列位置更新映射列的目标索引
                    if (columnIndexMap.containsKey(e.getKey())) {
                        // The mapped target is set to the column's position from the catalog after
                        // filtering.
                        columnIndexMap.get(e.getKey()).setTarget(e.getValue().getColumnPosition());
                    }
                }
            }
            List<ColumnInfo> allColumnInfoList = new ArrayList<>(allColumnInfoMap.get(tableName).values());
            // Built from the unfiltered columns, so type information survives column filtering.
            Map<String, DataType> allColumnTypeMap = allColumnInfoList.stream()
                    .collect(Collectors.toMap(ColumnInfo::getColumnName, ColumnInfo::getDataType));
            Map<String, TypeHandler<?>> typeHandlerMap = tableTypeHandlerMap.get(tableName);
            TableInfo tableInfo = new TableInfo(serverMode, schemaName, tableName, columnInfoMap,
                    columnIndexMap, typeHandlerMap, option.isDumpOperation(),
                    option.isHiddenPrimaryKeyEnabled());
            tableInfo.setAllColumnTypeMap(allColumnTypeMap);
            tableInfo.setExcludeVirtualColumns(option.isExcludeVirtualColumns());
            tableInfoMap.putIfAbsent(tableName, tableInfo);
        }
        // Empty-table marking is optional and runs only after every TableInfo exists.
        if (option.isShouldFilterEmptyTables()) {
            markEmptyTables(serverMode.isOracleMode(), tableInfoMap);
        }
        return tableInfoMap;
    }

    /**
     * 若 include 集合非空，不考虑黑名单了，直接用白名单作为最终结果，故先判断白名单是否有值
     */
    private void filterTableColumns(Map<String, LinkedHashMap<String, ColumnInfo>> tableColumnMap,
            AdvancedOption option) {
        // With a whitelist, the kept columns follow the whitelist set's iteration order rather
        // than the table's column order. Without one, a column is dropped when its name is in the
        // column blacklist or its type name in the type blacklist.
        Set<String> columnWhitelist = option.getIncludeColumnNames();
        Set<String> columnBlackList = option.getExcludeColumnNames();
        Set<String> typeBlackList = option.getExcludeDataTypes();
        if (CollectionUtils.isEmpty(columnWhitelist) && CollectionUtils.isEmpty(columnBlackList)
                && CollectionUtils.isEmpty(typeBlackList)) {
            return;
        } else {
            // 1. 有白名单，筛选白名单中的列，即使这些列存在于黑名单中，使用白名单做最终筛选
            // 2. 无白名单，只有黑名单，将黑名单中的列移除
            Map<String, LinkedHashMap<String, ColumnInfo>> tempTableColumnMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(columnWhitelist)) {
                for (Map.Entry<String, LinkedHashMap<String, ColumnInfo>> e : tableColumnMap
                        .entrySet()) {
                    LinkedHashMap<String, ColumnInfo> currMap = e.getValue();
                    LinkedHashMap<String, ColumnInfo> tempMap = new LinkedHashMap<>();
                    for (String columnName : columnWhitelist) {
                        if (currMap.containsKey(columnName)) {
                            tempMap.put(columnName, currMap.get(columnName));
                        }
                    }
                    tempTableColumnMap.putIfAbsent(e.getKey(), tempMap);
                }
            } else {
                tableColumnMap.forEach((tableName, columnMap) -> {
                    LinkedHashMap<String, ColumnInfo> filteredColumns = new LinkedHashMap<>();
                    columnMap.entrySet().stream()
                            .filter(e -> !columnBlackList.contains(e.getKey()) &&
                                    !typeBlackList.contains(e.getValue().getDataType().getDataTypeName()))
                            .forEach(e -> {
                                ColumnInfo info = filteredColumns.put(e.getKey(), e.getValue());
                            });
                    tempTableColumnMap.putIfAbsent(tableName, filteredColumns);
                });
            }

            // 清除原始数据，用过滤后的数据替代
            tableColumnMap.clear();
            // The map is replaced in place so the caller's reference, and the allowed TABLE key
            // view built from it, see the filtered result.
            tableColumnMap.putAll(tempTableColumnMap);
        }
    }

    public AbstractMetadataProvider() {
    }

    /**
     * The given session manager supplies every pooled business and sys connection used by this
     * class.
     */
    public AbstractMetadataProvider(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Bundles one object-type lookup. placeHolderValue is the schema, a tenant name or empty, and
     * columnName is the column the include and exclude conditions filter on, not the result
     * column.
     */
    private static class ObjectTypeQueryInfo {
        private final boolean isOracle;
        private final ObjectType objectType;
        private final String pattern;
        private final String placeHolderValue;
        private final String columnName;

        public ObjectTypeQueryInfo(boolean isOracle, ObjectType objectType, String pattern,
                String placeHolderValue, String columnName) {
            this.isOracle = isOracle;
            this.objectType = objectType;
            this.pattern = pattern;
            this.placeHolderValue = placeHolderValue;
            this.columnName = columnName;
        }
    }

}
