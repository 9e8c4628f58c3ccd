/*
 * OceanBase specialization that builds connection pools for both the tenant user and the sys user.
 * Each pool is either an ObGroupDataSource from the configured rs URL or a Druid pool reached
 * through the configured proxy address, and the configured rate limit is applied once a pool
 * initializes. After initTenantIdInfo resolves the tenant id, that id feeds the memstore and CPU
 * queries and the table-size query. Before writes or deletes, subclasses call waitAvailable or
 * waitDeleteAvailable. These run the isAllowWrite or isAllowDelete check at most once per check
 * interval and sleep while the answer is no. closeDataSource releases whichever sys pools were
 * created.
 */
package com.veldevel.tools.migrator.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.alibaba.druid.pool.vendor.OceanBaseOracleExceptionSorter;
import com.alipay.oceanbase.obproxy.data.ObServerAddr;
import com.alipay.oceanbase.obproxy.datasource.ObGroupDataSource;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.dto.TableSizeInfo;
import com.veldevel.tools.migrator.framework.MainFramework;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oceanbase数据源适配基类
 *
 */
public abstract class AbstractObDataSourceAdapter extends AbstractDataSourceAdapter {

    private static final Logger log = LoggerFactory.getLogger(AbstractObDataSourceAdapter.class);

    // 记录上次检查是否可写的时间
    private long lastWriteValidTime = 0L;
    // 记录上次检查是否可删除的时间
    private long lastDeleteValidTime = 0L;

    /**
     * Seconds between write checks while writes are refused; setSleepTime changes it.
     */
    private int sleepTime = 50;

    //DataSource
    protected ObGroupDataSource obSysDataSource = null;
    /**
     * getSysDataSource prefers obSysDataSource when both are set; closeDataSource closes each one
     * that is non-null.
     */
    protected DruidDataSource obSysDataSourceByObProxy = null;

    // get tenantId
    private static final String QUERY_TENANT_ID = "SELECT tenant_id FROM oceanbase.__all_tenant WHERE tenant_name = %s";
    // 查询租户 memstore 总量超过冻结阈值的节点
    private static final String QUERY_MEMSTORE_INFO = "SELECT mem.IP, mem.TOTAL, mem.FREEZE_TRIGGER "
            + "FROM oceanbase.gv$memstore AS mem where mem.tenant_id = '%s' AND (mem.TOTAL >= mem.FREEZE_TRIGGER * 1.05)";
    // 查询租户各节点的CPU使用率
    private static final String QUERY_CPU_PERCENT_INFO = "SELECT cpu_usage.svr_ip svr_ip, round(cpu_usage.value * 100 / cpu_limit.value) cpu_percent"
            +
            " FROM oceanbase.gv$sysstat cpu_usage, oceanbase.gv$sysstat cpu_limit" +
            " WHERE cpu_usage.CON_ID = '%s' AND cpu_limit.CON_ID = '%s' AND cpu_usage.name = 'cpu usage' AND cpu_limit.name = 'max cpus'"
            +
            " AND cpu_usage.svr_ip = cpu_limit.svr_ip HAVING cpu_percent > 0";
    /**
     * Sums size figures for one table across leader replicas (role = 1) of tenants whose id is
     * 1000 or above. The three %s take the meta, table and database catalog names chosen by
     * generateQueryRowCountSql; the three ? take table name, tenant id and database name, in that
     * order.
     */
    private static final String QUERY_TABLE_INFO_SQL = "SELECT /*+ read_consisitency(weak), query_timeout(60000000) */\n" +
            "SUM(row_count) AS row_count, SUM(required_size) AS required_size, SUM(data_size) AS data_size\n" +
            "FROM %s a, %s b, %s d\n" +
            "WHERE a.role = 1 AND a.tenant_id >= 1000 AND a.table_id = b.table_id AND\n" +
            "b.table_name = ? AND a.tenant_id = ? AND\n" +
            "b.database_id = d.database_id AND d.database_name = ? GROUP BY a.table_id";

    private static final String QUERY_DB_VERSION = "SELECT version()";

    public AbstractObDataSourceAdapter(DataSourceInfo dataSourceInfo) {
        super(dataSourceInfo);
    }

    /**
     * Subclass checks that the wait loops poll; true lets the caller go ahead.
     */
    protected abstract boolean isAllowWrite(Connection connection)
            throws SQLException;

    /**
     * Per-server variant, used by the two-argument waitAvailable.
     */
    protected abstract boolean isAllowWrite(Connection connection, ObServerAddr server)
            throws SQLException;

    protected abstract boolean isAllowDelete(Connection connection)
            throws SQLException;

    /**
     * 初始化数据库连接池
     */
    protected ObGroupDataSource configDataSource(DataSourceInfo conf, String plainTextPassword, boolean flag) {
        // Any failure during setup is logged and the pool object is returned anyway, so a caller
        // may hold a pool that never initialized; the rate limit is applied only after init
        // succeeds.
        ObGroupDataSource obGroupDataSource = new ObGroupDataSource();
        try {
            obGroupDataSource.setUrl(conf.getRsUrl());
            obGroupDataSource.setFullUsername(conf.getFullUserName());
            obGroupDataSource.setDatabase(conf.getDatabaseName());
            List<String> initSql = new ArrayList<String>();
            // Every pool built in this class runs this session statement on each new connection.
            initSql.add("set @@ob_org_cluster_id = 2147473648");
            obGroupDataSource.setConnectionInitSqls(initSql);
            // The pool starts empty and may drop to zero idle connections; maxActive is the
            // connection count that isValid bounds to 10..100, and a borrow waits up to 10
            // seconds.
            obGroupDataSource.setInitialSize(0);
            obGroupDataSource.setMaxActive(conf.getConnectionCount());
            obGroupDataSource.setMaxWait(10000);
            obGroupDataSource.setGetConnectionTimeout(10000);
            obGroupDataSource.setMinIdle(0);
            // flag selects whether the given password is passed as encrypted or as plain text; a
            // null password sets neither.
            if (plainTextPassword != null) {
                if (flag) {
                    obGroupDataSource.setEncryptedPassword(plainTextPassword);
                } else {
                    obGroupDataSource.setPassword(plainTextPassword);

                }
            }
            if(conf.getConnectionProperties() != null) {
                obGroupDataSource.setConnectionPropertiesString(conf.getConnectionProperties(), true);
            }
            obGroupDataSource.init();
            updateRateLimiter(conf.getRateLimit());
        } catch (Exception e) {
            log.warn(String
                    .format("fail to init oceanbaseV10 dataSource, ds=%s, conf=%s",
                            this.dataSourceInfo.getDataSourceName(), conf), e);
        }
        return obGroupDataSource;
    }

    /**
     * Unlike the other builders, this one lets exceptions reach the caller and leaves the rate
     * limit untouched.
     */
    protected DruidDataSource configDataSourceByObProxy(DataSourceInfo conf) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("username",  conf.getFullUserName());
        if (conf.getPassword() != null) {
            properties.setProperty("password", conf.getPassword());
        }
        properties.setProperty("maxActive", String.valueOf(conf.getConnectionCount()));
        properties.setProperty("minIdle", String.valueOf(0));
        String url = String
            .format("jdbc:oceanbase://%s/%s?useUnicode=true&characterEncoding=utf-8",
                conf.getObProxy(),  conf.getDatabaseName());
        properties.setProperty("url", url);
        String connectionProperties = conf.getConnectionProperties() != null ? conf.getConnectionProperties() : "";
        // The configured properties string is put in front of useSSL=false;, and when none is
        // configured that setting stands alone.
        properties.setProperty("connectionProperties", connectionProperties + "useSSL=false;");
        properties.setProperty("initialSize", String.valueOf(0));
        properties.setProperty("initConnectionSqls", "set character_set_results=utf8;");
        properties.setProperty("driverClassName", "com.alipay.oceanbase.obproxy.mysql.jdbc.Driver");
        properties.setProperty("validationQuery", "select 1");
        DruidDataSource druidDataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(properties);
        List<String> initSql = new ArrayList<String>();
        initSql.add("set @@ob_org_cluster_id = 2147473648");
        druidDataSource.setConnectionInitSqls(initSql);
        // The OceanBase Oracle exception sorter lets Druid decide which SQL errors make a
        // connection unusable so it can be discarded.
        druidDataSource.setExceptionSorter(new OceanBaseOracleExceptionSorter());
        return druidDataSource;
    }

    /**
     * Same setup as configDataSource, but it logs in as the sys user to the sys database; errors
     * are logged and the possibly uninitialized pool is still returned.
     */
    protected ObGroupDataSource configSysDataSource(DataSourceInfo conf) {
        ObGroupDataSource obGroupDataSource = new ObGroupDataSource();
        try {
            obGroupDataSource.setUrl(conf.getRsUrl());
            obGroupDataSource.setFullUsername(conf.getSysFullUserName());
            obGroupDataSource.setDatabase(conf.getSysDatabaseName());
            List<String> initSql = new ArrayList<String>();
            initSql.add("set @@ob_org_cluster_id = 2147473648");
            obGroupDataSource.setConnectionInitSqls(initSql);
            obGroupDataSource.setInitialSize(0);
            obGroupDataSource.setMaxActive(conf.getConnectionCount());
            obGroupDataSource.setMaxWait(10000);
            obGroupDataSource.setGetConnectionTimeout(10000);
            obGroupDataSource.setMinIdle(0);
            obGroupDataSource.setPassword(conf.getEncryptSysPassword());
            if(conf.getConnectionProperties() != null) {
                obGroupDataSource.setConnectionPropertiesString(conf.getConnectionProperties(), true);
            }
            obGroupDataSource.init();
            updateRateLimiter(conf.getRateLimit());
        } catch (Exception e) {
            log.warn(String
                    .format("fail to init oceanbaseV10 SYS dataSource, ds=%s, conf=%s",
                            this.dataSourceInfo.getDataSourceName(), conf), e);
        }
        return obGroupDataSource;
    }

    /**
     * Proxy variant for the sys user. It initializes the pool itself and returns null on any
     * failure, so a null result means no sys pool could be built.
     */
    protected DruidDataSource configSysDataSourceByObProxy(DataSourceInfo conf) {
        try {
            Properties properties = new Properties();
            properties.setProperty("username",  conf.getSysFullUserName());
            if (conf.getEncryptSysPassword() != null) {
                properties.setProperty("password", conf.getEncryptSysPassword());
            }
            properties.setProperty("maxActive", String.valueOf(conf.getConnectionCount()));
            properties.setProperty("maxWait", "10000");
            properties.setProperty("getConnectionTimeout", "10000");
            properties.setProperty("minIdle", String.valueOf(0));
            String url = String
                    .format("jdbc:oceanbase://%s/%s?useUnicode=true&characterEncoding=utf-8",
                            conf.getObProxy(),  conf.getSysDatabaseName());
            properties.setProperty("url", url);
            String connectionProperties = conf.getConnectionProperties() != null ? conf.getConnectionProperties() : "";
            properties.setProperty("connectionProperties", connectionProperties + "useSSL=false;");
            properties.setProperty("initialSize", "0");
            properties.setProperty("initConnectionSqls", "set character_set_results=utf8;");
            properties.setProperty("driverClassName", "com.alipay.oceanbase.obproxy.mysql.jdbc.Driver");
            properties.setProperty("validationQuery", "select 1");
            DruidDataSource druidDataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(properties);
            List<String> initSql = new ArrayList<String>();
            initSql.add("set @@ob_org_cluster_id = 2147473648");
            druidDataSource.setConnectionInitSqls(initSql);
            druidDataSource.setExceptionSorter(new OceanBaseOracleExceptionSorter());
            druidDataSource.init();
            updateRateLimiter(conf.getRateLimit());
            return druidDataSource;
        } catch (Exception e) {
            log.warn(String
                    .format("fail to init oceanbaseV10 SYS dataSource, ds=%s, conf=%s",
                            this.dataSourceInfo.getDataSourceName(), conf), e);
            return null;
        }
    }

    protected DataSource getSysDataSource() {
        // Returns obSysDataSource when it is set, otherwise the proxy pool, which may itself be
        // null.
        return obSysDataSource != null ? (DataSource) obSysDataSource : obSysDataSourceByObProxy;
    }

    /**
     * 初始化该租户的tenantId
     */
    protected void initTenantIdInfo(DataSourceInfo dataSourceInfo, Connection connection)
            throws SQLException {
        // A null info is skipped without any query; if no tenant row matches, the stored tenant id
        // stays as it was.
        if (dataSourceInfo == null) {
            return;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Formatting the template with ? turns it into a bind placeholder, so the tenant name
            // is bound rather than quoted; a null name is bound as the text null.
            ps = connection.prepareStatement(String.format(QUERY_TENANT_ID, "?"));
            ps.setString(1, String.valueOf(dataSourceInfo.getTenantName()));
            rs = ps.executeQuery();
            if (rs.next()) {
                dataSourceInfo.setTenantId(rs.getLong("tenant_id"));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * 等待数据源可写，不可写时按 sleepTime 秒休眠后重试
     */
    protected void waitAvailable(Connection connection) throws SQLException {
        // Loops only while the last successful check is older than the writable check interval.
        // For example, with a 10-second interval and a success 4 seconds ago it returns at once
        // without a query. On a refusal it sleeps sleepTime seconds and checks again; an interrupt
        // ends the wait even if writes are still refused.
        while (System.currentTimeMillis() - lastWriteValidTime > 1000L * MainFramework.getWritableCheckInterval()) {
            if (isAllowWrite(connection)) {
                lastWriteValidTime = System.currentTimeMillis();
            } else {
                try {
                    log.info(String.format("write is not allowed, sleep for %d seconds", sleepTime));
                    Thread.sleep(sleepTime * 1000L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Same loop with the per-server check; it shares lastWriteValidTime, so a recent success
     * through either overload also skips the other's check.
     */
    protected void waitAvailable(Connection connection, ObServerAddr server) throws SQLException {
        while (System.currentTimeMillis() - lastWriteValidTime > 1000L * MainFramework.getWritableCheckInterval()) {
            if (isAllowWrite(connection, server)) {
                lastWriteValidTime = System.currentTimeMillis();
            } else {
                try {
                    log.info(String.format("write is not allowed, sleep for %d seconds", sleepTime));
                    Thread.sleep(sleepTime * 1000L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * 等待数据源可删除，不可删除时随机休眠 10~19 秒后重试
     */
    protected void waitDeleteAvailable(Connection connection) throws SQLException {
        // Same pattern as waitAvailable, but with the deletable check interval and its own
        // timestamp.
        while (System.currentTimeMillis() - lastDeleteValidTime > 1000L * MainFramework.getDeletableCheckInterval()) {
            if (isAllowDelete(connection)) {
                lastDeleteValidTime = System.currentTimeMillis();
            } else {
                try {
                    // nextInt(10) yields 0..9, so each wait lasts 10 to 19 seconds; this local
                    // shadows the sleepTime field.
                    int sleepTime = new Random().nextInt(10) + 10;
                    log.info(String.format("delete is not allowed, sleep for %d seconds", sleepTime));
                    Thread.sleep(sleepTime * 1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Lists nodes whose tenant memstore total is at least 5% above the freeze trigger; a trigger
     * of 100 reports a node once its total reaches 105. The tenant id is placed inside the quoted
     * literal.
     */
    protected String getTenantMemQuerySql() {
        return String.format(QUERY_MEMSTORE_INFO, dataSourceInfo.getTenantId());
    }

    /**
     * Per-node CPU usage as a rounded percentage of max cpus, so usage 3 against a limit of 4
     * gives 75; nodes at 0 are dropped by HAVING. The tenant id fills both CON_ID filters.
     */
    protected String getTenantCpuQuerySql() {
        return String.format(QUERY_CPU_PERCENT_INFO, dataSourceInfo.getTenantId(), dataSourceInfo.getTenantId());
    }

    /**
     * Inlines the tenant name as a quoted literal, unlike initTenantIdInfo, which binds it as a
     * parameter; a null name becomes 'null'.
     */
    protected String getQueryTenantIdSql() {
        return String.format(QUERY_TENANT_ID, quoteLiteral(String.valueOf(dataSourceInfo.getTenantName())));
    }

    private static String quoteLiteral(String value) {
        // Doubles backslashes and single quotes, then wraps the result in quotes, so a'b becomes
        // 'a''b'.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Picks catalog tables for the server version, then binds table name, tenant id as text, and
     * database name. Only the first result row is read; if none comes back, the TableSizeInfo
     * keeps its defaults.
     */
    protected TableSizeInfo queryTableRowCount(Connection connection, String dbTableName, String dbName, Long tenantId)
            throws SQLException {
        TableSizeInfo tableSizeInfo = new TableSizeInfo();
        String queryRowCountSql = generateQueryRowCountSql(connection, dbTableName, dbName, tenantId);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(queryRowCountSql);
            ps.setString(1, dbTableName);
            ps.setString(2, String.valueOf(tenantId));
            ps.setString(3, dbName);
            rs = ps.executeQuery();
            if (rs.next()) {
                tableSizeInfo.setTableRowCount(rs.getLong("row_count"));
                tableSizeInfo.setDataSize(rs.getLong("data_size"));
                tableSizeInfo.setRequiredSize(rs.getLong("required_size"));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return tableSizeInfo;
    }

    @Override
    public void closeDataSource() {
        // Only the two sys pool fields are closed here.
        if (obSysDataSource != null) {
            obSysDataSource.close();
        }
        if (obSysDataSourceByObProxy != null) {
            obSysDataSourceByObProxy.close();
        }
    }

    /**
     * Picks catalog names by comparing version strings as text. At or above 2.2.0 the virtual
     * table and database views are used, and at or above 2.0.0 the virtual meta table; 2.1.5 gives
     * __all_table, __all_database and __all_virtual_meta_table.
     */
    private static String generateQueryRowCountSql(Connection connection, String dbTableName, String dbName,
                                                   Long tenantId) throws SQLException {
        String allTableName = "__all_table";
        String allDatabaseName = "__all_database";
        String allMetaTableName = "__all_meta_table";
        String obVersion = queryOBVersion(connection);
        if (obVersion.compareTo("2.2.0") >= 0) {
            allTableName = "__all_virtual_table";
            allDatabaseName = "__all_virtual_database";
        }
        if (obVersion.compareTo("2.0.0") >= 0) {
            allMetaTableName = "__all_virtual_meta_table";
        }
        return String
                .format(QUERY_TABLE_INFO_SQL, allMetaTableName, allTableName, allDatabaseName);
    }

    /**
     * 查询DB的版本号
     */
    public static String queryOBVersion(Connection connection) throws SQLException {
        // Returns the text of version() from the first row; an empty result raises SQLException
        // instead of returning null.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUERY_DB_VERSION);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("version()");
            } else {
                throw new SQLException("Query DB version Failed!");
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }

    }

    /**
     * Affects only the two waitAvailable overloads, because delete waits use their own random
     * delay.
     */
    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
        log.info("set sleep time = {}", sleepTime);
    }
}
