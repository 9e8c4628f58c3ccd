/*
 * Builds a Druid pool for a MySQL source by filling a Properties map from DataSourceInfo and
 * passing it to DruidDataSourceFactory. All four connection getters draw from that one pool, and
 * closeDataSource closes it after the base class cleanup.
 */
package com.veldevel.tools.migrator.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * MysqlDataSourceAdapter
 **/
public class MysqlDataSourceAdapter extends AbstractDataSourceAdapter {

    private DruidDataSource druidDataSource;

    public MysqlDataSourceAdapter(DataSourceInfo conf) throws Exception {
        super(conf);

        Properties properties= new Properties();
        properties.setProperty("username", conf.getFullUserName());
        properties.setProperty("password", conf.getPassword());
        properties.setProperty("maxActive", String.valueOf(conf.getConnectionCount()));
        // initialSize and minIdle of 0 mean no connection is opened up front and none are kept
        // idle, while maxActive caps the pool at the configured connection count.
        properties.setProperty("minIdle", String.valueOf(0));
        String url = String.format("jdbc:mysql://%s:%d/%s", conf.getIp(), conf.getPort(), conf.getDatabaseName());
        properties.setProperty("url", url);
        // Druid splits connectionProperties on semicolons, so a configured value such as a=1;
        // becomes a=1;useSSL=false;, and a value lacking its trailing semicolon would run into the
        // useSSL pair.
        properties.setProperty("connectionProperties", conf.getConnectionProperties()+"useSSL=false;");
        properties.setProperty("initialSize", String.valueOf(0));
        properties.setProperty("initConnectionSqls", "set character_set_results=utf8;");
        properties.setProperty("driverClassName", "com.mysql.jdbc.Driver");
        properties.setProperty("initConnectionSqls", "set character_set_results=utf8;");

        // Druid checks connections with select 1, allowing 5 seconds for the query.
        properties.setProperty("validationQuery", "select 1;");
        properties.setProperty("validationQueryTimeout", "5");

        // Druid reclaims connections that have been borrowed for longer than 1800 seconds, and
        // logAbandoned logs where each reclaimed connection was taken.
        properties.setProperty("removeAbandoned", "true");
        properties.setProperty("removeAbandonedTimeout", "1800");
        properties.setProperty("logAbandoned", "true");

        druidDataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(properties);
    }

    @Override
    public Connection getConnectionForWrite() throws SQLException {
        return getConnection();
    }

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
    public void closeDataSource() {
        // Base class cleanup runs before the pool itself is closed.
        super.closeDataSource();
        if (druidDataSource != null) {
            druidDataSource.close();
        }
    }
}
