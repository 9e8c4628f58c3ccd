/*
 * Connects the migrator to an OceanBase tenant in MySQL mode. Depending on configuration it builds
 * either a group data source through a local proxy or a Druid pool through a remote proxy, each
 * paired with a system data source. Before each business connection is handed out, a system
 * connection is passed to the superclass wait methods. The memory and CPU checks here record the
 * data source name in the inherited memLimitDsName and cpuLimitDsName fields when throttling, and
 * clear them when they allow. Partition metadata comes from the proxy's global table cache, keyed
 * by cluster, tenant, database and table.
 */
package com.veldevel.tools.migrator.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alipay.oceanbase.obproxy.cache.ObTableCache;
import com.alipay.oceanbase.obproxy.connection.ObGroupConnection;
import com.alipay.oceanbase.obproxy.data.ObServerAddr;
import com.alipay.oceanbase.obproxy.data.TableEntry;
import com.alipay.oceanbase.obproxy.data.TableEntryKey;
import com.alipay.oceanbase.obproxy.datasource.ObGroupDataSource;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.dto.TableSizeInfo;
import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.util.SqlRouteUtils;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.datasource.calculator.IPartIdCalculator;
import com.veldevel.tools.migrator.datasource.calculator.PartIdCalculatorV1;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObMySQLModeDataSourceAdapter extends AbstractObDataSourceAdapter {
    private static final Logger log = LoggerFactory.getLogger(ObMySQLModeDataSourceAdapter.class);
    /**
     * Compared against each row's cpu_percent in the delete check. A server at 26 blocks deletes,
     * while one at exactly 25 passes.
     */
    private static final int CPU_PERCENT_THRESHOLD = 25; // cpu使用率
    /**
     * The constructor sets at most one of these two pools, chosen by useLocalProxy. Both stay null
     * when configuration is missing.
     */
    private ObGroupDataSource obGroupDataSource = null;
    private DruidDataSource druidDataSourceByObProxy = null;
    private DataSourceInfo dataSourceInfo;

    @Override
    protected boolean isAllowWrite(Connection connection) throws SQLException {
        ResultSet rs = null;
        try {
            String sql = getTenantMemQuerySql();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                rs = ps.executeQuery();
                // no row means no tenant has reached the active memory threshold
                if (!rs.next()) {
                    memLimitDsName = StringUtils.EMPTY;
                    return true;
                }
                memLimitDsName = dataSourceInfo.getDataSourceName();
                log.info(String.format("has tenant reach active mem threshold, %s,%s,%s,%s",
                    dataSourceInfo.getDataSourceName(),
                    rs.getString("IP"),
                    rs.getString("TOTAL"),
                    rs.getString("FREEZE_TRIGGER")));

                return false;
            }

        } catch (SQLException e) {
            log.warn(String.format("check is allow failed, [%s]:%s", dataSourceInfo.getDataSourceName(), e));
            throw e;
        } finally {
            // The result set is closed here because the try-with-resources only covers the
            // statement.
            DbUtils.closeQuietly(rs);
        }
    }

    @Override
    protected boolean isAllowDelete(Connection connection) throws SQLException {
        // When memory blocks, the CPU query is skipped and cpuLimitDsName keeps its previous
        // value.
        if (!isAllowWrite(connection)) {
            return false;
        }

        ResultSet rs = null;
        try {
            String sql = getTenantCpuQuerySql();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                rs = ps.executeQuery();
                while (rs.next()) {
                    String svrIp = rs.getString("svr_ip");
                    int cpuPercent = rs.getInt("cpu_percent");
                    if (cpuPercent > CPU_PERCENT_THRESHOLD) {
                        cpuLimitDsName = dataSourceInfo.getDataSourceName();
                        log.info(String.format("tenant reach cpu threshold(%s: %d), %s", svrIp, cpuPercent,
                            dataSourceInfo.getDataSourceName()));
                        return false;
                    }
                }
            }
            // Reached when no row exceeded the threshold, including an empty result.
            cpuLimitDsName = StringUtils.EMPTY;
            return true;
        } catch (SQLException e) {
            // A failed CPU query marks this source as CPU-limited before the exception propagates.
            cpuLimitDsName = dataSourceInfo.getDataSourceName();
            log.warn("check cpu failed, [{}]", dataSourceInfo.getDataSourceName(), e);
            throw e;
        } finally {
            DbUtils.closeQuietly(rs);
        }
    }

    @Override
    protected boolean isAllowWrite(Connection connection, ObServerAddr obServerAddr) throws SQLException {
        ResultSet rs = null;
        try {
            String sql = getTenantMemQuerySql();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                rs = ps.executeQuery();
                while (rs.next()) {
                    String ip = rs.getString("IP");
                    long total = rs.getLong("TOTAL");
                    long freezeTrigger = rs.getLong("FREEZE_TRIGGER");
                    // The product is a double, so total is widened to double for the comparison.
                    if (total > freezeTrigger * 1.2) {
                        memLimitDsName = dataSourceInfo.getDataSourceName();
                        log.info(String.format("tenant reach global mem threshold, %s",
                            dataSourceInfo.getDataSourceName()));
                        return false;
                    }

                    if (!obServerAddr.getIp().equals(ip)) {
                        continue;
                    }

                    memLimitDsName = dataSourceInfo.getDataSourceName();
                    log.info(String.format("tenant reach local mem threshold(%s), %s", ip,
                        dataSourceInfo.getDataSourceName()));
                    return false;
                }

            }
            memLimitDsName = StringUtils.EMPTY;
            return true;
        } catch (SQLException e) {
            memLimitDsName = dataSourceInfo.getDataSourceName();
            log.warn("check memory failed, [{}]", dataSourceInfo.getDataSourceName(), e);
            throw e;
        } finally {
            DbUtils.closeQuietly(rs);
        }
    }

    /**
     * Prefers the group source. Returns null when the constructor exited early and neither pool
     * exists.
     */
    private DataSource getDataSource() {
        return this.obGroupDataSource != null ? obGroupDataSource : druidDataSourceByObProxy;
    }

    public void closeDataSource() {
        // Superclass resources are released first, then whichever pool was built.
        super.closeDataSource();
        if (this.obGroupDataSource != null) {
            obGroupDataSource.close();
        }

        if (this.druidDataSourceByObProxy != null) {
            druidDataSourceByObProxy.close();
        }
    }

    /**
     * In local-proxy mode rsUrl, full user name and database name are required. Otherwise obProxy
     * must be non-empty, along with the same user and database. Missing values cause an early
     * return, which leaves the pools null and skips the sleep time and tenant id setup.
     */
    public ObMySQLModeDataSourceAdapter(DataSourceInfo conf) throws Exception {
        super(conf);
        this.dataSourceInfo = conf;

        log.info(String.format("begin to init datasource OB10: %s", conf.getDataSourceName()));

        if (conf.getUseLocalProxy()) {
            if (conf.getRsUrl() == null || conf.getFullUserName() == null || conf.getDatabaseName() == null) {
                log.warn(String.format("missing configure for oceanbaseV10 dataSource, conf=%s", conf));
                return;
            }

            // obGroup datasource
            this.obGroupDataSource = configDataSource(conf, conf.getPassword(), conf.isEncrypt());
            // obSysDataSource and obSysDataSourceByObProxy are inherited and feed
            // getSysDataSource.
            this.obSysDataSource = configSysDataSource(conf);
        } else if (StringUtils.isEmpty(conf.getObProxy()) || conf.getFullUserName() == null
                || conf.getDatabaseName() == null) {
            log.warn(String.format("missing configure for oceanbase dataSource, conf=%s", conf));
            return;
        } else {
            // ObProxy data source
            this.druidDataSourceByObProxy = configDataSourceByObProxy(conf);
            this.obSysDataSourceByObProxy = configSysDataSourceByObProxy(conf);
        }

        setSleepTime(dataSourceInfo.getSleepTime());
        // Must run after the system source exists, since it borrows a system connection.
        initTenantIdInfo(conf, getSysConnection());
    }

    public Connection getConnection() throws SQLException {
        // The system connection is closed as soon as the wait finishes, before the business
        // connection is borrowed.
        try (Connection connection = this.getSysDataSource().getConnection()) {
            waitAvailable(connection);
        }

        // Only this getter calls acquire. The write and delete getters wait but do not acquire.
        acquire();
        return getDataSource().getConnection();
    }

    /**
     * Does no availability wait and no acquire.
     */
    public Connection getConnectionReadOnly() throws SQLException {
        return this.getDataSource().getConnection();
    }

    public Connection getConnectionForWrite() throws SQLException {
        try (Connection connection = this.getSysDataSource().getConnection()) {
            waitAvailable(connection);
        }

        return getDataSource().getConnection();
    }

    /**
     * In local-proxy mode the SQL and row values are routed to find the target server, and the
     * wait uses that server's memory. The cast requires the system source to yield
     * ObGroupConnection. The business connection is returned from inside the try, so only the
     * system connection is closed.
     */
    public Connection getConnectionForWrite(String sql, Row row) throws SQLException {
        if (dataSourceInfo.getUseLocalProxy()) {
            try (ObGroupConnection connection = (ObGroupConnection)this.getSysDataSource().getConnection()) {
                ObServerAddr obServerAddr = SqlRouteUtils.routeSql(connection, sql, getRowValues(row));
                waitAvailable(connection, obServerAddr);
                return this.getDataSource().getConnection();
            }
        } else {
            return getConnectionForWrite();
        }
    }

    public Connection getConnectionForDelete() throws SQLException {
        try (Connection connection = this.getSysDataSource().getConnection()) {
            waitDeleteAvailable(connection);
        }

        return getDataSource().getConnection();
    }

    public Connection getSysConnection() throws SQLException {
        return this.getSysDataSource().getConnection();
    }

    /**
     * Builds the key from configuration and the table name only; the calculator does the lookup.
     */
    public IPartIdCalculator getPartitionIdCalculator(String tableName) throws SQLException {
        String clusterName = dataSourceInfo.getClusterName();
        String tenantName = dataSourceInfo.getTenantName();
        String databaseName = dataSourceInfo.getDatabaseName();
        TableEntryKey key = new TableEntryKey(clusterName,tenantName,databaseName,tableName);
        return new PartIdCalculatorV1(key);
    }

    public Boolean isPartitionTable(String tableName) {
        //key is used to unique definite the table
        String clusterName = dataSourceInfo.getClusterName();
        String tenantName = dataSourceInfo.getTenantName();
        String databaseName = dataSourceInfo.getDatabaseName();
        TableEntryKey key = new TableEntryKey(clusterName,tenantName,databaseName,tableName);
        // The entry is used without a null check, so the table must be resolvable by the global
        // cache.
        TableEntry tableEntry = ObTableCache.getGlobalTableCache().getTableEntry(key);
        return tableEntry.isPartitionTable();
    }

    /**
     * Returns partition names ordered by ascending partition id. For example {p1=2, p0=1} yields
     * [p0, p1]. A non-partitioned table yields an empty list.
     */
    public List<String> getPartitionNames(String tableName) {
        String clusterName = dataSourceInfo.getClusterName();
        String tenantName = dataSourceInfo.getTenantName();
        String databaseName = dataSourceInfo.getDatabaseName();
        TableEntryKey key = new TableEntryKey(clusterName,tenantName,databaseName,tableName);
        TableEntry tableEntry = ObTableCache.getGlobalTableCache().getTableEntry(key);
        List<String> partitionList = new ArrayList<>();
        if (tableEntry.isPartitionTable()){
            Map<String,Long> partitionMap = tableEntry.getPartInfo().getPartNameIdMap();
            Set<Map.Entry<String,Long>> partitionEntrySet = partitionMap.entrySet();
            List<Map.Entry<String,Long>> list = new ArrayList<>(partitionEntrySet);
            list.sort(Comparator.comparing(Map.Entry::getValue));
            partitionList = new ArrayList<>();
            for (Map.Entry<String,Long> value : list){
                partitionList.add(value.getKey());
            }
        }
        return partitionList;
    }
    
    @Override
    public TableSizeInfo getSourceTableSizeInfo(String tableName) throws SQLException {
        // Counts rows through a system connection, using the tenant id set during construction.
        return queryTableRowCount(getSysConnection(), tableName, dataSourceInfo.getDatabaseName(), dataSourceInfo.getTenantId());
    }

    /**
     * Turns a row into routing bind values in column order. NUMBER text becomes a BigDecimal (null
     * stays null, and non-numeric text throws NumberFormatException). BYTES values are cast to
     * byte[], and every other type is passed as its string.
     */
    private static List<Object> getRowValues(Row row) {
        List<Object> values = new LinkedList<>();
        for (Column column : row.getColumnList()) {

            switch (column.getType()) {
                case NUMBER:
                    if (column.getString() == null){
                        values.add(null);
                    } else {
                        BigDecimal bigDecimal = new BigDecimal(column.getString());
                        values.add(bigDecimal);
                    }
                    break;
                case BYTES:
                    values.add((byte[])column.getValue());
                    break;
                default:
                    values.add(column.getString());
                    break;

            }

        }
        return values;
    }
}
