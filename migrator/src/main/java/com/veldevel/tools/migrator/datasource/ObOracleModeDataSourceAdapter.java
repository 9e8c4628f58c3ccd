/*
 * Builds pooled connections to an OceanBase tenant in Oracle mode and holds back connections while
 * the tenant is under load. The constructor sets up a Druid pool for business work, then a
 * separate sys pool through the superclass, and then loads tenant id details over a sys
 * connection. Before a general, write or delete connection is returned, a sys connection is opened
 * for a moment and passed to the inherited wait helpers. The isAllowWrite and isAllowDelete checks
 * defined here record which data source hit a memory or CPU limit in shared fields.
 */
package com.veldevel.tools.migrator.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.alibaba.druid.pool.vendor.OceanBaseOracleExceptionSorter;
import com.alipay.oceanbase.obproxy.data.ObServerAddr;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.dto.TableSizeInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObOracleModeDataSourceAdapter extends AbstractObDataSourceAdapter {

    private static final Logger log = LoggerFactory.getLogger(ObOracleModeDataSourceAdapter.class);

    /**
     * Pool for business connections; load checks and size queries go through the separate
     * obSysDataSource instead.
     */
    private DruidDataSource druidDataSource;

    /**
     * all Table name and column name must upper
     */
    private static final String ALL_TABLES = "ALL_TABLES";
    /**
     * Bound with the owner and then the table name; only the PARTITIONED column of the first row
     * is read.
     */
    private static final String IS_PARTITION_TABLE_SQL = String.format("SELECT PARTITIONED FROM %s WHERE OWNER LIKE ? AND TABLE_NAME LIKE ? ", ALL_TABLES);

    private static final String ALL_TAB_PARTITIONS = "ALL_TAB_PARTITIONS";
    /**
     * Bound in the same order as the partition check; yields one row per partition of the table.
     */
    private static final String GET_PARTITION_NAME_SQL = String.format("SELECT PARTITION_NAME FROM %s WHERE TABLE_OWNER LIKE ? AND TABLE_NAME LIKE ? ", ALL_TAB_PARTITIONS);

    /**
     * Yields a row for each memstore whose TOTAL is at least 1.05 times FREEZE_TRIGGER, e.g. a
     * trigger of 1000 matches once TOTAL reaches 1050.
     */
    private static final String CHECK_MEMSTORE = "SELECT 1 from SYS.GV$MEMSTORE WHERE (TOTAL >= FREEZE_TRIGGER * 1.05)";
    /**
     * Per server, CPU usage as a rounded percent of the CPU limit, e.g. usage 3 of 8 max cpus
     * gives round(37.5) = 38.
     */
    private static final String QUERY_CPU_PERCENT_INFO = "SELECT cpu_usage.svr_ip svr_ip, "
        + "round(cpu_usage.value * 100 / cpu_limit.value) cpu_percent "
        + "FROM SYS.gv$sysstat cpu_usage, "
        + "SYS.gv$sysstat cpu_limit "
        + "WHERE cpu_usage.name = 'cpu usage' "
        + "AND cpu_limit.name = 'max cpus' "
        + "AND cpu_usage.svr_ip = cpu_limit.svr_ip";
    /**
     * Compared with a strict greater-than, so 25 percent still allows deletes and 26 does not.
     */
    private static final int CPU_PERCENT_THRESHOLD = 25;

    public ObOracleModeDataSourceAdapter(DataSourceInfo conf) throws Exception {
        super(conf);

        Properties properties = new Properties();
        properties.setProperty(DruidDataSourceFactory.PROP_USERNAME, conf.getFullUserName());
        properties.setProperty(DruidDataSourceFactory.PROP_PASSWORD, conf.getPassword());
        // MINIDLE and INITIALSIZE of 0 mean no physical connection opens until the first request.
        properties.setProperty(DruidDataSourceFactory.PROP_MAXACTIVE, String.valueOf(conf.getConnectionCount()));
        properties.setProperty(DruidDataSourceFactory.PROP_MINIDLE, String.valueOf(0));

        String url = String
            .format("jdbc:oceanbase://%s:%d/%s?useUnicode=true&characterEncoding=utf-8",
                conf.getIp(), conf.getPort(), conf.getDatabaseName());
        properties.setProperty(DruidDataSourceFactory.PROP_URL, url);
        // The configured string must be empty or end in ';' for the appended pair to parse as its
        // own entry.
        properties.setProperty(DruidDataSourceFactory.PROP_CONNECTIONPROPERTIES, conf.getConnectionProperties() + "useSSL=false;");
        properties.setProperty(DruidDataSourceFactory.PROP_INITIALSIZE, String.valueOf(0));
        properties.setProperty(DruidDataSourceFactory.PROP_INITCONNECTIONSQLS, "set character_set_results=utf8;");
        properties.setProperty(DruidDataSourceFactory.PROP_DRIVERCLASSNAME, "com.alipay.oceanbase.obproxy.mysql.jdbc.Driver");
        properties.setProperty(DruidDataSourceFactory.PROP_VALIDATIONQUERY, "select 1 from dual");
        // The factory returns a plain DataSource; the cast gives access to the init SQL and
        // exception sorter setters used below.
        druidDataSource= (DruidDataSource)DruidDataSourceFactory.createDataSource(properties);
        // Run on each new physical connection so date and timestamp text is formatted the same on
        // every session.
        List<String> initSqls = new ArrayList<>(4);
        initSqls.add("ALTER SESSION SET NLS_DATE_FORMAT='YYYY-MM-DD HH24:MI:SS';");
        initSqls.add("ALTER SESSION SET NLS_TIMESTAMP_FORMAT='YYYY-MM-DD HH24:MI:SS.FF';");
        initSqls.add("ALTER SESSION SET NLS_TIMESTAMP_TZ_FORMAT='YYYY-MM-DD HH24:MI:SS.FF TZR TZD';");
        initSqls.add("set @@ob_org_cluster_id = 2147473648");
        druidDataSource.setConnectionInitSqls(initSqls);
        // Lets Druid recognise fatal OceanBase errors and discard the connection instead of
        // returning it to the pool.
        druidDataSource.setExceptionSorter(new OceanBaseOracleExceptionSorter());

        // The sys pool must exist before getSysConnection below, which initTenantIdInfo uses to
        // load the tenant id.
        this.obSysDataSource = configSysDataSource(conf);
        initTenantIdInfo(conf, getSysConnection());
    }

    @Override
    protected boolean isAllowWrite(Connection connection) throws SQLException {
        ResultSet rs = null;
        try (PreparedStatement ps = connection.prepareStatement(getTenantMemQuerySql())) {
            rs = ps.executeQuery();
            // any returned row means the tenant memstore reached its threshold, so writing pauses
            if (rs.next()) {
                memLimitDsName = dataSourceInfo.getDataSourceName();
                log.info(String.format("has tenant reach active mem threshold, %s", dataSourceInfo.getDataSourceName()));
                return false;
            }
            memLimitDsName = "";
            return true;
        } catch (SQLException e) {
            log.warn(String.format("check is allow failed, [%s]:%s", dataSourceInfo.getDataSourceName(), e));
            throw e;
        } finally {
            DbUtils.closeQuietly(rs);
        }
    }

    /**
     * The server address is ignored; the check covers the whole tenant.
     */
    @Override
    protected boolean isAllowWrite(Connection connection, ObServerAddr obServerAddr) throws SQLException {
        return this.isAllowWrite(connection);
    }

    @Override
    protected boolean isAllowDelete(Connection connection) throws SQLException {
        if (!isAllowWrite(connection)) {
            return false;
        }
        ResultSet rs = null;
        try (PreparedStatement ps = connection.prepareStatement(getTenantCpuQuerySql())) {
            rs = ps.executeQuery();
            // 如果cpu的使用率大于25%， 说明源端压力依然过高
            while (rs.next()) {
                String ip = rs.getString("svr_ip");
                // getInt reads a NULL percent as 0, which passes the threshold.
                int cpuPercent = rs.getInt("cpu_percent");
                if (cpuPercent > CPU_PERCENT_THRESHOLD) {
                    cpuLimitDsName = dataSourceInfo.getDataSourceName();
                    log.info(String.format("tenant reach cpu threshold(%s: %d), %s", ip, cpuPercent, dataSourceInfo.getDataSourceName()));
                    return false;
                }
            }
        } catch (SQLException e) {
            cpuLimitDsName = dataSourceInfo.getDataSourceName();
            log.warn("check cpu failed, [{}]", dataSourceInfo.getDataSourceName(), e);
            throw e;
        } finally {
            DbUtils.closeQuietly(rs);
        }
        // Reached when no row exceeds the threshold, including when the query returns no rows.
        cpuLimitDsName = "";
        return true;
    }

    @Override
    public Boolean isPartitionTable(String tableName) throws SQLException {
        try (Connection connection = druidDataSource.getConnection()){
            QueryRunner queryRunner = new QueryRunner();
            // default owner use databasename
            Object[] params = {dataSourceInfo.getDatabaseName().toUpperCase(), tableName.toUpperCase()};
            List<Map<String, Object>> result = queryRunner.query(connection, IS_PARTITION_TABLE_SQL, new MapListHandler(), params);
            if(result.isEmpty()) {
                return false;
            }
            return "YES".equals(result.get(0).get("PARTITIONED"));
        }
    }

    @Override
    public List<String> getPartitionNames(String tableName) throws SQLException {
        try (Connection connection = druidDataSource.getConnection()){
            QueryRunner queryRunner = new QueryRunner();
            // default owner use databasename
            Object[] params = {dataSourceInfo.getDatabaseName().toUpperCase(), tableName.toUpperCase()};
            List<Map<String, Object>> result = queryRunner.query(connection, GET_PARTITION_NAME_SQL, new MapListHandler(), params);
            return result.stream()
                .map(o -> (String) o.get("PARTITION_NAME"))
                .collect(Collectors.toList());
        }
    }

    /**
     *
     * @return druid datasource connection
     * @throws SQLException
     */
    @Override
    public Connection getConnection() throws SQLException {
        try (Connection connection = obSysDataSource.getConnection()) {
            waitAvailable(connection);
        }
        acquire();
        return druidDataSource.getConnection();
    }

    @Override
    public Connection getConnectionReadOnly() throws SQLException {
        // No load check, so reads go ahead even while writes are paused.
        return druidDataSource.getConnection();
    }

    @Override
    public Connection getConnectionForWrite() throws SQLException {
        try (Connection connection = obSysDataSource.getConnection()) {
            waitAvailable(connection);
        }
        return druidDataSource.getConnection();
    }

    @Override
    public Connection getConnectionForDelete() throws SQLException {
        try (Connection connection = obSysDataSource.getConnection()) {
            // Uses the delete wait, which the CPU limit above can also block.
            waitDeleteAvailable(connection);
        }
        return druidDataSource.getConnection();
    }

    @Override
    public Connection getSysConnection() throws SQLException {
        // Each call borrows a new sys connection that the caller must close.
        return obSysDataSource.getConnection();
    }

    @Override
    public TableSizeInfo getSourceTableSizeInfo(String tableName) throws SQLException {
        // Passes a freshly borrowed sys connection together with the database name and tenant id.
        return queryTableRowCount(getSysConnection(), tableName, dataSourceInfo.getDatabaseName(), dataSourceInfo.getTenantId());
    }

    @Override
    public void closeDataSource() {
        // The superclass is closed first, then the business pool; the null check covers a
        // constructor that failed before the pool was assigned.
        super.closeDataSource();
        if (druidDataSource != null) {
            druidDataSource.close();
        }
    }
}
