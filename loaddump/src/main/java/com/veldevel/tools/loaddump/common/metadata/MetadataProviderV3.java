/*
 * Reads freeze, merge, server-load, database-creation and primary-key metadata from OceanBase's
 * __all_zone, gv$memstore, tenant and catalog tables, building on AbstractMetadataProvider. Most
 * methods borrow a pooled sys-tenant connection from the inherited sessionManager, run one fixed
 * SQL through JdbcExecutor and map the first row, returning 0 or null when the result set is
 * empty. Oracle-mode primary keys come from the inherited metaCache instead of SQL, so that cache
 * must be set before such calls. MySQL-mode primary keys are read from information_schema over a
 * business connection, and every connection is closed by try-with-resources once its query
 * returns.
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

public class MetadataProviderV3 extends AbstractMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(MetadataProviderV3.class);

    /**
     * No zone filter is applied, so queryFrozenTime takes whichever matching row the server
     * returns first.
     */
    private static final String GET_FROZEN_TIME =
            "select value as frozen_time " +
                    "from oceanbase.__all_zone " +
                    "where name='frozen_time'";

    /**
     * Like GET_FROZEN_TIME, there is no zone filter; queryFrozenVersion reads only the first
     * returned row.
     */
    private static final String GET_FROZEN_VERSION =
            "select value as frozen_version " +
                    "from oceanbase.__all_zone " +
                    "where name='frozen_version'";

    private static final String GET_LATEST_MERGED_VERSION_SQL =
            "SELECT value FROM oceanbase.__all_zone WHERE name='last_merged_version' and zone=''";

    private static final String GET_MERGE_STATUS_SQL =
            "SELECT value FROM oceanbase.__all_zone WHERE name='merge_status' and zone=''";

    /**
     * One row per zone, each with that zone's largest last_merged_time, latest first;
     * queryLatestMergedTime reads only the first row returned.
     */
    private static final String LATEST_MERGED_TIME_QUERY
            = "select max(value) from oceanbase.__all_zone "
            + "where name='last_merged_time' group by zone order by 1 desc";

    /**
     * Parameters bind in order, tenant name and then database name; the join through __all_tenant
     * turns the tenant name into the tenant_id matched against the database rows.
     */
    static final String GET_DATABASE_CREATE_TIME = "select d.gmt_create as create_time from "
            + "oceanbase.__all_virtual_database d,oceanbase.__all_tenant t where d.tenant_id=t.tenant_id "
            + "and t.tenant_name=? and d.database_name=?";

    /**
     * Returns one row per server holding the tenant's memstore: ip, inner port, memstore ratio
     * total/mem_limit, and the is_merging value of that server's zone, which queryObserverLoad
     * reads by index 1 to 4.
     */
    static final String SERVER_STATUS_QUERY = "select m.ip,s.inner_port,m.total/m.mem_limit,z.value from gv$memstore m,"
            + "__all_tenant t,__all_zone z,__all_server s where t.tenant_name=? and m.tenant_id=t.tenant_id "
            + "and s.zone=z.zone and s.svr_ip=m.ip "
            + "and s.svr_port=m.port and z.name='is_merging'";

    /**
     * ORDINAL_POSITION-1 makes positions zero-based, and ordering by ordinal position keeps the
     * returned list in key-column order; queryPrimaryKeyList reads only the column name.
     */
    static final String GET_PRIMARY_KEY_OBMYSQL =
            "SELECT K.COLUMN_NAME AS COLUMN_NAME, K.ORDINAL_POSITION-1 AS POSITION  FROM information_schema.TABLE_CONSTRAINTS C,information_schema.KEY_COLUMN_USAGE AS K WHERE C.TABLE_SCHEMA=K.TABLE_SCHEMA AND C.TABLE_NAME=K.TABLE_NAME AND  C.CONSTRAINT_SCHEMA=K.CONSTRAINT_SCHEMA AND C.CONSTRAINT_NAME=K.CONSTRAINT_NAME AND  C.TABLE_SCHEMA=? AND C.TABLE_NAME=? AND C.CONSTRAINT_TYPE='PRIMARY KEY' ORDER BY K.ORDINAL_POSITION ASC";

    /**
     * Joins constraint, column and table-column views and drops columns whose HIDDEN_COLUMN is not
     * 'NO'; rows are ordered by constraint name, then position.
     */
    static final String GET_PRIMARY_KEY_OBORACLE =
            "SELECT T.QUALIFIED_COL_NAME AS COLUMN_NAME, O.POSITION-1 AS POSITION  FROM ALL_CONSTRAINTS C LEFT JOIN ALL_CONS_COLUMNS O ON C.OWNER=O.OWNER AND C.TABLE_NAME=O.TABLE_NAME AND C.CONSTRAINT_NAME=O.CONSTRAINT_NAME  LEFT JOIN ALL_INDEXES I ON C.OWNER=I.OWNER AND C.TABLE_NAME=I.TABLE_NAME AND C.INDEX_NAME=I.INDEX_NAME INNER JOIN ALL_TAB_COLS T  ON O.OWNER=T.OWNER AND O.TABLE_NAME=T.TABLE_NAME AND O.COLUMN_NAME=T.COLUMN_NAME AND T.HIDDEN_COLUMN='NO'  WHERE C.OWNER=? AND C.TABLE_NAME=? AND C.CONSTRAINT_TYPE='P' ORDER BY O.CONSTRAINT_NAME, O.POSITION ASC";

    /**
     * The base class keeps the SessionManager as the sessionManager field that every query here
     * draws connections from.
     */
    public MetadataProviderV3(SessionManager sessionManager) {
        super(sessionManager);
    }

    @Override
    public Map<String, LoadStatus> queryObserverLoad(ServerMode serverMode, String tenantName) throws Exception {
        // 使用sys租户连接
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            // Each map key is ip and inner port joined by a colon; if two rows produce the same
            // key, the later row overwrites the earlier one.
            return JdbcExecutor.queryMap(conn, SERVER_STATUS_QUERY, new Object[] {tenantName}, rs -> {
                Map<String, LoadStatus> loadStatusMap = new HashMap<>(16);
                while (rs.next()) {
                    String address = rs.getString(1) + ":" + rs.getString(2);
                    // Column 4 equal to 1 gives the merging flag passed first, and column 3, the
                    // memstore ratio, is passed second; the same address is also stored as the
                    // leader server.
                    LoadStatus loadStatus = new LoadStatus(rs.getInt(4) == 1, rs.getDouble(3));
                    loadStatus.setLeaderServer(address);
                    loadStatusMap.put(address, loadStatus);
                }
                return loadStatusMap;
            });
        }
    }

    /**
     * 查询当前frozen_version
     */
    @Override
    public long queryFrozenVersion(ServerMode serverMode) throws Exception {
        // 使用sys租户连接
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            // An empty result gives 0, so callers see the same value for a missing row and a real
            // version 0.
            return JdbcExecutor.query(conn, GET_FROZEN_VERSION, rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            });
        }
    }

    /**
     * 查询当前frozen_time
     */
    @Override
    public long queryFrozenTime(ServerMode serverMode) throws Exception {
        // 使用sys租户连接
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            return JdbcExecutor.query(conn, GET_FROZEN_TIME, rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            });
        }
    }

    /**
     * 多版本下查询合并完成的版本号
     */
    @Override
    public long queryLatestMergedVersion(ServerMode serverMode) throws Exception {
        // 使用sys租户连接
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            return JdbcExecutor.query(conn, GET_LATEST_MERGED_VERSION_SQL, rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            });
        }
    }

    /**
     * 多版本下的合并进度
     */
    @Override
    public MergeStatus queryMergeStatus(ServerMode serverMode) throws Exception {
        // 使用sys租户连接
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            return JdbcExecutor.query(conn, GET_MERGE_STATUS_SQL, rs -> {
                if (rs.next()) {
                    // The numeric code is mapped through MergeStatus.getByCode; with no row the
                    // method returns null rather than a default status.
                    return MergeStatus.getByCode(rs.getLong(1));
                }
                return null;
            });
        }
    }

    /**
     * 查询最近一次合并时间
     */
    @Override
    public long queryLatestMergedTime(ServerMode serverMode) throws Exception {
        // 使用sys租户连接
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            // Because the query sorts per-zone maxima in descending order, the first row holds the
            // greatest merge time across all zones.
            return JdbcExecutor.query(conn, LATEST_MERGED_TIME_QUERY, rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            });
        }
    }

    @Override
    public String queryDatabaseCreateTime(ServerMode serverMode, String tenantName, String schemaName)
            throws Exception {
        // 使用sys租户连接
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            Object[] args = {tenantName, schemaName};
            // The timestamp is formatted with Constants.DEFAULT_DATETIME_FORMATTER; null is
            // returned when no database of that name exists in the tenant.
            return JdbcExecutor.query(conn, GET_DATABASE_CREATE_TIME, args,
                    rs -> rs.next()
                            ? Constants.DEFAULT_DATETIME_FORMATTER.format(rs.getTimestamp(1).toLocalDateTime())
                            : null);
        }
    }

    @Override
    public List<String> queryPrimaryKeyList(ServerMode serverMode, String schemaName, String tableName)
            throws Exception {
        // Oracle mode never touches the database here; the primary-key cache must have been filled
        // beforehand.
        if (serverMode.isOracleMode()) {
            // ob oracle模式从缓存取
            Preconditions.checkState(metaCache != null,
                    "The `metaCache` has not been initialized");
            // The lookup uses the table name alone, ignoring schemaName; a missing cache or an
            // unknown table yields a new empty list, which keeps the @NonNull contract.
            return metaCache.getObOracleTablePkCache()
                    .map(m -> m.getOrDefault(tableName, new ArrayList<>()))
                    .orElse(new ArrayList<>());
        } else {
            // mysql模式
            log.info("Querying primary key for table \"{}\"...", tableName);
            try (Connection conn = sessionManager.getPooledBizConnection()) {
                Object[] args = {schemaName, tableName};
                // Columns are collected in query order, so the list follows the key's column
                // order, and a table without a primary key gives an empty list.
                return JdbcExecutor.queryList(conn, GET_PRIMARY_KEY_OBMYSQL, args, rs -> {
                    List<String> primaryCols = new ArrayList<>();
                    while (rs.next()) {
                        String columnName = rs.getString(1);
                        // Only MySQL mode lowercases names; null or empty names are added
                        // unchanged, since isEmpty guards the toLowerCase call.
                        if (serverMode.isMysqlMode()) {
                            columnName = StringUtils.isEmpty(columnName) ? columnName : columnName.toLowerCase();
                        }
                        primaryCols.add(columnName);
                    }
                    return primaryCols;
                });
            }
        }
    }

    public MetadataProviderV3() {}

}
