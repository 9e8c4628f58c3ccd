/*
 * Reads OceanBase 4.x cluster state and table metadata over JDBC for the load/dump tool. Each
 * query method picks its SQL by server mode, using SYS views in Oracle mode and oceanbase views in
 * MySQL mode. It then borrows a pooled connection from the session manager, runs the query through
 * JdbcExecutor with a result-set callback, and closes the connection with try-with-resources. Most
 * methods read only the first row of the major compaction view and fall back to 0 or null when no
 * row comes back. Oracle-mode primary keys come from metaCache, which must be set beforehand,
 * while MySQL-mode primary keys are queried live.
 */
package com.veldevel.tools.loaddump.common.metadata;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.MergeStatus;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.LoadStatus;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MetadataProviderV4} is a JDBC lookup implementation class for OceanBase 4.x.
 */
public class MetadataProviderV4 extends AbstractMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(MetadataProviderV4.class);

    /**
     * Joins memstore usage with log stream locations on server ip and port, so each row carries
     * the SQL port used for the address. The cross join with the compaction view attaches the
     * cluster-wide compaction status and suspension flag to each server.
     */
    static final String SERVER_STATUS_QUERY_ORACLE =
            "select distinct m.svr_ip,l.sql_port,"
                    + "m.memstore_used/m.memstore_limit,d.status,d.is_suspended "
                    + "from SYS.GV$OB_MEMSTORE m,SYS.DBA_OB_MAJOR_COMPACTION d,SYS.DBA_OB_LS_LOCATIONS l "
                    + "where m.svr_ip=l.svr_ip and m.svr_port=l.svr_port";
    static final String SERVER_STATUS_QUERY_MYSQL =
            "select distinct m.svr_ip,l.sql_port,"
                    + "m.memstore_used / m.memstore_limit,d.status,d.is_suspended "
                    + "from oceanbase.GV$OB_MEMSTORE m,oceanbase.DBA_OB_MAJOR_COMPACTION d,oceanbase.DBA_OB_LS_LOCATIONS l "
                    + "where m.svr_ip=l.svr_ip and m.svr_port=l.svr_port";
    static final String GET_FROZEN_TIME_ORACLE = "select START_TIME as frozen_time from SYS.DBA_OB_MAJOR_COMPACTION";
    static final String GET_FROZEN_TIME_MYSQL = "select START_TIME as frozen_time from oceanbase.DBA_OB_MAJOR_COMPACTION";

    static final String GET_FROZEN_VERSION_ORACLE =
            "select FROZEN_SCN as frozen_version from SYS.DBA_OB_MAJOR_COMPACTION";
    static final String GET_FROZEN_VERSION_MYSQL =
            "select FROZEN_SCN as frozen_version from oceanbase.DBA_OB_MAJOR_COMPACTION";
    private static final String GET_MERGE_STATUS_ORACLE = "SELECT status FROM SYS.DBA_OB_MAJOR_COMPACTION";
    private static final String GET_MERGE_STATUS_MYSQL = "SELECT status FROM oceanbase.DBA_OB_MAJOR_COMPACTION";
    static final String GET_DATABASE_CREATE_TIME_MYSQL =
            "select gmt_create as create_time from oceanbase.__all_database where database_name=?";
    static final String GET_DATABASE_CREATE_TIME_ORACLE =
            "select CREATED as create_time from SYS.ALL_USERS where USERNAME=?";
    static final String GET_LATEST_MERGED_VERSION_SQL_ORACLE =
            "select LAST_SCN from SYS.DBA_OB_MAJOR_COMPACTION";
    static final String GET_LATEST_MERGED_VERSION_SQL_MYSQL =
            "select LAST_SCN from oceanbase.DBA_OB_MAJOR_COMPACTION";
    static final String GET_LATEST_MERGED_TIME_SQL_MYSQL =
            "select LAST_FINISH_TIME from oceanbase.DBA_OB_MAJOR_COMPACTION";
    static final String GET_LATEST_MERGED_TIME_SQL_ORACLE =
            "select LAST_FINISH_TIME from SYS.DBA_OB_MAJOR_COMPACTION";


    /**
     * Column order comes from SEQ_IN_INDEX, so composite keys come back in key order.
     */
    static final String GET_PRIMARY_KEY_OBMYSQL = "select column_name from information_schema.STATISTICS where "
            + "table_schema=? and table_name=? and index_name='PRIMARY' order by SEQ_IN_INDEX asc";

    /**
     * position:主键列所在位置
     */
    static final String GET_PRIMARY_KEY_OBORACLE = "select column_name,position -1 from ALL_CONS_COLUMNS d,ALL_CONSTRAINTS c where "
            + "d.owner=? and d.table_name=? and c.CONSTRAINT_TYPE='P' and d.CONSTRAINT_NAME=c.CONSTRAINT_NAME "
            + "and d.owner=c.owner and d.table_name=c.table_name order by position";

    public MetadataProviderV4(SessionManager sessionManager) {
        super(sessionManager);
    }


    @Override
    public Map<String, LoadStatus> queryObserverLoad(ServerMode serverMode, String tenantName) throws Exception {
        // Both texts return the same five columns in the same order, so the row callback below
        // reads them by index whatever the mode.
        String sql = serverMode.isOracleMode() ? SERVER_STATUS_QUERY_ORACLE : SERVER_STATUS_QUERY_MYSQL;
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            return JdbcExecutor.queryMap(conn, sql, (rs) -> {
                Map<String, LoadStatus> loadStatusMap = new HashMap<>(16);
                while (rs.next()) {
                    // Builds the map key as ip:port from columns 1 and 2. A later row with the
                    // same key replaces the earlier one, since the map is a HashMap.
                    String address = rs.getString(1) + ":" + rs.getString(2);
                    // A server counts as merging only when the compaction status is COMPACTING and
                    // compaction is not suspended. Any other status, or a suspended compaction,
                    // gives false.
                    boolean merging = "COMPACTING".equals(rs.getString(4)) && "NO".equals(rs.getString(5));
                    // Column 3 is the used/limit memstore ratio, so 30 used of a 100 limit gives a
                    // load of 0.3.
                    LoadStatus loadStatus = new LoadStatus(merging, rs.getDouble(3));
                    loadStatus.setLeaderServer(address);
                    loadStatusMap.put(address, loadStatus);
                }
                return loadStatusMap;
            });
        }
    }

    @Override
    public long queryFrozenVersion(ServerMode serverMode) throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            String sql = serverMode.isOracleMode() ? GET_FROZEN_VERSION_ORACLE : GET_FROZEN_VERSION_MYSQL;
            // Only the first row is read. An empty view gives 0 rather than an exception.
            return JdbcExecutor.query(conn, sql, rs -> rs.next() ? rs.getLong(1) : 0L);
        }
    }

    @Override
    public MergeStatus queryMergeStatus(ServerMode serverMode) throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            String sql = serverMode.isOracleMode() ? GET_MERGE_STATUS_ORACLE : GET_MERGE_STATUS_MYSQL;
            // An empty result gives null, so callers must handle a missing status. Otherwise the
            // status text is mapped through MergeStatus.getByStatus.
            return JdbcExecutor.query(conn, sql, rs -> rs.next() ? MergeStatus.getByStatus(rs.getString(1)) : null);
        }
    }

    @Override
    public long queryFrozenTime(ServerMode serverMode) throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            String sql = serverMode.isOracleMode() ? GET_FROZEN_TIME_ORACLE : GET_FROZEN_TIME_MYSQL;
            // getTime gives milliseconds and the factor 1000 turns them into microseconds. For
            // example, 1,500 ms becomes 1,500,000.
            return JdbcExecutor.query(conn, sql, rs -> rs.next() ? rs.getTimestamp(1).getTime() * 1000 : 0L);
        }
    }

    @Override
    public long queryLatestMergedVersion(ServerMode serverMode) throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            String sql = serverMode.isOracleMode()
                    ? GET_LATEST_MERGED_VERSION_SQL_ORACLE : GET_LATEST_MERGED_VERSION_SQL_MYSQL;
            return JdbcExecutor.query(conn, sql, rs -> rs.next() ? rs.getLong(1) : 0L);
        }
    }

    @Override
    public long queryLatestMergedTime(ServerMode serverMode) throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            String sql = serverMode.isOracleMode()
                    ? GET_LATEST_MERGED_TIME_SQL_ORACLE : GET_LATEST_MERGED_TIME_SQL_MYSQL;
            // LAST_FINISH_TIME is converted to microseconds, like
            // queryFrozenTime. No row gives 0.
            return JdbcExecutor.query(conn, sql, rs -> rs.next() ? rs.getTimestamp(1).getTime() * 1000 : 0L);
        }
    }

    @Override
    public String queryDatabaseCreateTime(ServerMode serverMode, String tenantName,
            String schemaName) throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            String sql = serverMode.isOracleMode()
                    ? GET_DATABASE_CREATE_TIME_ORACLE : GET_DATABASE_CREATE_TIME_MYSQL;
            // schemaName is bound as the only parameter. In Oracle mode the schema is looked up as
            // a user, so its creation time is the user's. A found timestamp is formatted with the
            // default datetime formatter, and no match gives null.
            return JdbcExecutor.query(conn, sql, new Object[] {schemaName},
                    rs -> rs.next() ? Constants.DEFAULT_DATETIME_FORMATTER.format(rs.getTimestamp(1).toLocalDateTime())
                            : null);
        }
    }

    @Override
    public List<String> queryPrimaryKeyList(ServerMode serverMode, String schemaName,
            String tableName) throws Exception {
        // Oracle mode never touches the database here. It depends entirely on metaCache having
        // been filled earlier.
        if (serverMode.isOracleMode()) {
            // 若存在，使用缓存值
            Preconditions.checkState(metaCache != null, "The `metaCache` has not been initialized");
            // There are two empty fallbacks. An absent cache gives an empty list, and so does a
            // table with no entry in the cache. A missing key therefore looks the same as a table
            // without a primary key.
            return metaCache.getObOracleTablePkCache()
                    .map(m -> m.getOrDefault(tableName, new ArrayList<>()))
                    .orElse(new ArrayList<>());
        }
        // ob-mysql mode
        log.info("Querying primary key for table \"{}\"...", tableName);
        // Reached for any mode that isOracleMode rejects. The connection is opened only on this
        // path.
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            return JdbcExecutor.queryList(conn, GET_PRIMARY_KEY_OBMYSQL,
                    new Object[] {schemaName, tableName}, rs -> {
                        List<String> primaryCols = new ArrayList<>();
                        while (rs.next()) {
                            String columnName = rs.getString(1);
                            if (serverMode.isMysqlMode()) {
                                // Column names are lowercased only in MySQL mode. A null or empty
                                // name is kept as it is, which avoids calling toLowerCase on null.
                                columnName = StringUtils.isEmpty(columnName) ? columnName : columnName.toLowerCase();
                            }
                            primaryCols.add(columnName);
                        }
                        // A table without a PRIMARY index yields an empty list rather than null.
                        return primaryCols;
                    });
        }
    }

    /**
     * Passes no SessionManager to the superclass, unlike the other constructor, while every query
     * method draws its connection from sessionManager.
     */
    public MetadataProviderV4() {}
}
