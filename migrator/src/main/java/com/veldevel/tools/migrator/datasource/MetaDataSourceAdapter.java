/*
 * Wraps a Druid connection pool for the migrator's meta database, configured from the JDBC URL,
 * user name and password in DataSourceInfo. The read-only, write and delete getters all return
 * connections from that single pool. Each new pooled connection first runs a session statement
 * that sets ob_org_cluster_id.
 */
package com.veldevel.tools.migrator.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataSourceAdapter extends AbstractDataSourceAdapter {

    private static final Logger log = LoggerFactory.getLogger(MetaDataSourceAdapter.class);


    /**
     * Stays null when the config lacks a JDBC URL or user name, because the constructor then only
     * logs a warning.
     */
    private DataSource datasource = null;

    public MetaDataSourceAdapter(DataSourceInfo conf) {
        super(conf);
        log.info(String.format("begin to init datasource OB10: %s", conf.getDataSourceName()));
        if (conf.getJdbcUrl() == null || conf.getFullUserName() == null) {
            log.warn(String.format("missing configure for oceanbaseV10 dataSource, conf=%s", conf));
        } else {
            datasource = configureDataSource(conf);
        }
    }

    /**
     * Setup exceptions are logged rather than thrown, so the pool object is returned even when
     * some settings were not applied.
     */
    private DataSource configureDataSource(DataSourceInfo conf) {


        DruidDataSource datasource = new DruidDataSource();

        try {
            datasource.setUrl(conf.getJdbcUrl());
            datasource.setUsername(conf.getFullUserName());
            List<String> initSql = new ArrayList<>();
            // Druid runs connectionInitSqls on each physical connection it opens, so this session
            // variable is set on every connection the pool hands out.
            initSql.add("set @@ob_org_cluster_id = 2147473648");
            datasource.setConnectionInitSqls(initSql);

            // The pool opens one connection on init, keeps at least two idle, and waits up to
            // 60000 ms for a free connection before getConnection fails.
            datasource.setInitialSize(1);
            datasource.setMaxActive(conf.getConnectionCount());
            datasource.setMaxWait(60000);
            datasource.setMinIdle(2);
            datasource.setMaxActive(32);

            datasource.setPassword(conf.getPassword());


            updateRateLimiter(conf.getRateLimit());
        } catch (Exception e) {
            log.warn(String.format("fail to init oceanbaseV10 dataSource, ds=%s, conf=%s", dataSourceInfo.getDataSourceName(), conf), e);
        }
        return datasource;
    }


    @Override
    public Connection getConnection() throws SQLException {
        return datasource.getConnection();
    }

    @Override
    public Connection getConnectionReadOnly() throws SQLException {
        return getConnection();
    }

    @Override
    public Connection getConnectionForWrite() throws SQLException {
        return getConnection();
    }

    @Override
    public Connection getConnectionForDelete() throws SQLException {
        return getConnection();
    }

    @Override
    public void closeDataSource() {

    }
}
