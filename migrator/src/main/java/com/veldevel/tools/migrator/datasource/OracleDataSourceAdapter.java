/*
 * Wraps an Oracle database in a Druid pool with no load checks. All four connection getters return
 * a connection from the same pool. Partition lookups query the dictionary views, using the
 * configured database name, upper-cased, as the owner.
 */
package com.veldevel.tools.migrator.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import org.apache.commons.dbutils.DbUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OracleDataSourceAdapter extends AbstractDataSourceAdapter {

    /**
     * Every connection this adapter hands out, including write and delete connections, comes from
     * this pool.
     */
    private DruidDataSource druidDataSource;

    /**
     * all Table name and column name must upper
     */
    private static final String ALL_TABLES = "ALL_TABLES";
    /**
     * Bound with the owner and then the table name; isPartitionTable keeps only the last row's
     * value.
     */
    private static final String IS_PARTITION_TABLE_SQL = String.format("SELECT PARTITIONED FROM %s WHERE OWNER LIKE ? AND TABLE_NAME LIKE ? ", ALL_TABLES);

    private static final String ALL_TAB_PARTITIONS = "ALL_TAB_PARTITIONS";
    private static final String GET_PARTITION_NAME_SQL = String.format("SELECT PARTITION_NAME FROM %s WHERE TABLE_OWNER LIKE ? AND TABLE_NAME LIKE ? ", ALL_TAB_PARTITIONS);

    /**
     * Builds the pool only; with INITIALSIZE and MINIDLE at 0, no connection opens and the
     * credentials are not checked until the first request.
     */
    public OracleDataSourceAdapter(DataSourceInfo conf) throws Exception {
        super(conf);

        Properties properties = new Properties();
        properties.setProperty(DruidDataSourceFactory.PROP_USERNAME, conf.getFullUserName());
        properties.setProperty(DruidDataSourceFactory.PROP_PASSWORD, conf.getPassword());
        properties.setProperty(DruidDataSourceFactory.PROP_MAXACTIVE, String.valueOf(conf.getConnectionCount()));
        properties.setProperty(DruidDataSourceFactory.PROP_MINIDLE, String.valueOf(0));

        // Host, port and then the database name, which fills the SID slot of the thin-driver URL.
        String url = String
            .format("jdbc:oracle:thin:@%s:%d:%s",
                conf.getIp(), conf.getPort(), conf.getDatabaseName());
        properties.setProperty(DruidDataSourceFactory.PROP_URL, url);
        // As in the OceanBase adapter, the configured string must be empty or end in ';' so the
        // appended pair parses on its own.
        properties.setProperty(DruidDataSourceFactory.PROP_CONNECTIONPROPERTIES, conf.getConnectionProperties() + "useSSL=false;");
        properties.setProperty(DruidDataSourceFactory.PROP_INITIALSIZE, String.valueOf(0));
        properties.setProperty(DruidDataSourceFactory.PROP_DRIVERCLASSNAME, "oracle.jdbc.OracleDriver");
        druidDataSource= (DruidDataSource)DruidDataSourceFactory.createDataSource(properties);
    }

    @Override
    public Connection getConnectionForWrite() throws SQLException {
        // Write, read-only and delete connections all take this same unchecked path to the pool.
        return getConnection();
    }

    /**
     *
     * @return druid datasource connection
     * @throws SQLException
     */
    @Override
    public Connection getConnection() throws SQLException {
        return druidDataSource.getConnection();
    }

    @Override
    public Connection getConnectionReadOnly() throws SQLException {
        return getConnection();
    }

    @Override
    public Connection getConnectionForDelete() throws SQLException {
        return getConnection();
    }

    @Override
    public Boolean isPartitionTable(String tableName) throws SQLException {
        // The loop keeps the last row's value; no row leaves the empty string, so the result is
        // false. The match ignores case, so "yes" also counts.
        boolean isPar = false;
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = druidDataSource.getConnection();
            ps = connection.prepareStatement(IS_PARTITION_TABLE_SQL);
            ps.setString(1, dataSourceInfo.getDatabaseName().toUpperCase());
            ps.setString(2, tableName.toUpperCase());
            rs = ps.executeQuery();
            String isPartition = "";
            while (rs.next()) {
                isPartition = rs.getString(1);
            }
            isPar = isPartition.equalsIgnoreCase("YES");
        } finally {
            // Closed in reverse order of opening; closeQuietly swallows close errors, and closing
            // the pooled connection hands it back to the pool.
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
            DbUtils.closeQuietly(connection);
        }
        return isPar;
    }

    @Override
    public List<String> getPartitionNames(String tableName) throws SQLException {
        // Stays empty when no partition rows match, so a non-partitioned table yields an empty
        // list rather than null.
        List<String> partitionName = new ArrayList<>();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = druidDataSource.getConnection();
            ps = connection.prepareStatement(GET_PARTITION_NAME_SQL);
            ps.setString(1, dataSourceInfo.getDatabaseName().toUpperCase());
            ps.setString(2, tableName.toUpperCase());
            rs = ps.executeQuery();
            while (rs.next()) {
                partitionName.add(rs.getString(1));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
            DbUtils.closeQuietly(connection);
        }
        return partitionName;
    }

    @Override
    public void closeDataSource() {
        // The superclass is closed first; the null check guards against a constructor that threw
        // before the pool was assigned.
        super.closeDataSource();
        if (druidDataSource != null) {
            druidDataSource.close();
        }
    }
}
