/*
 * Builds a DataSourceAdapter from a DataSourceInfo. Meta-database configs get a
 * MetaDataSourceAdapter directly. Migration sources are chosen by database type and then probed
 * with one read-only connection before being returned. The probe requires auto-commit mode, and
 * any failure in it is reported as one DefinedException of type DATA_SOURCE_INIT_FAILED.
 */
package com.veldevel.tools.migrator.datasource;

import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSource Get Tool
 */
public class DataSourceFactory {

    private static final Logger log = LoggerFactory.getLogger(DataSourceFactory.class);

    /**
     * Skips both the type switch and the connection probe, so the adapter is returned even if its
     * pool could not be configured.
     */
    public static DataSourceAdapter getMetaDatasource(DataSourceInfo dataSourceInfo) {
        return new MetaDataSourceAdapter(dataSourceInfo);
    }

    /**
     * Get DataSource Instance
     *
     * @param conf conf for db
     * @return DataSource DataSource
     */
    public static DataSourceAdapter getDataSource(DataSourceInfo conf) throws Exception {
        DataSourceAdapter dataSource = null;
        // For OCEANBASEV10 the useLocalProxy flag picks the MySQL-mode adapter when true and the
        // remote-proxy adapter when false. Any other type is only logged and leaves the adapter
        // null, so the probe below throws and the caller gets the init-failed exception.
        switch (conf.getDataBaseType()) {
            case OCEANBASEV10:
                dataSource = (conf.getUseLocalProxy()) ? new ObMySQLModeDataSourceAdapter(conf) : new ObMySQLRemoteProxyDataSourceAdapter(conf);
                break;
            case MYSQL:
                dataSource = new MysqlDataSourceAdapter(conf);
                break;
            case ORACLE:
                dataSource = new OracleDataSourceAdapter(conf);
                break;
            case OCEANBASE_ORACLE_MODE:
                dataSource = new ObOracleModeDataSourceAdapter(conf);
                break;
            default:
                log.warn(String.format("unsupported database type, type=%s", conf.getDataBaseType().toString()));
        }


        try {
            // try-with-resources returns the probe connection to its pool whether the auto-commit
            // check passes or throws.
            try (Connection connectionTest = dataSource.getConnectionReadOnly()) {
                // connections must be in auto commit mode
                if (!connectionTest.getAutoCommit()) {
                    log.info("datasource " + conf.getDataBaseType() + " auto commit: " + connectionTest.getAutoCommit());
                    throw new DefinedException(ErrorType.DATA_SOURCE_INIT_FAILED, "dataSource " + conf.getDataSourceName() + " auto commit is false");
                }
            }
        } catch (Exception e) {
            // This catch also replaces the auto-commit DefinedException thrown above, so callers
            // only see the generic message, and the original cause is not attached.
            throw new DefinedException(ErrorType.DATA_SOURCE_INIT_FAILED, "dataSource init failed");
        }
        return dataSource;
    }
}
