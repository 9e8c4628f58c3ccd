/*
 * Resolves named data sources for the migrator. The meta database is configured from a JSON
 * resource on the classpath, and every other name is looked up through MetaHandler and handed to
 * DataSourceFactory. Each lookup method queries MetaHandler afresh, since this class keeps no
 * state beyond its logger. Lookup failures are logged with their cause and rethrown as
 * DefinedException with type DATA_SOURCE_INIT_FAILED, while meta-database failures end the
 * process.
 */
package com.veldevel.tools.migrator.datasource;

import com.alibaba.fastjson.JSON;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.framework.MainFramework;
import com.veldevel.tools.migrator.framework.MetaHandler;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSource Manager
 */
public class DataSourceManager {

    private static final Logger log = LoggerFactory.getLogger(DataSourceManager.class);

    public DataSourceManager() {
    }

    /**
     * configFilePath is a classpath resource path resolved through MainFramework's class loader,
     * and its JSON must map onto DataSourceInfo fields.
     */
    public DataSourceAdapter initMetaDb(String metaDbName, String configFilePath) {
        DataSourceAdapter dataSourceAdapter = null;

        try {
            String context = IOUtils.toString(MainFramework.class.getClassLoader().getResourceAsStream(configFilePath));
            DataSourceInfo dataSourceInfo = JSON.parseObject(context, DataSourceInfo.class);
            // The name passed in overrides any data source name given in the JSON.
            dataSourceInfo.setDataSourceName(metaDbName);
            dataSourceAdapter = DataSourceFactory.getMetaDatasource(dataSourceInfo);
            log.info(String.format("success to init metaDB datasource, dataSourceName = %s, dbName: %s user: %s",metaDbName,dataSourceInfo.getDatabaseName(),dataSourceInfo.getFullUserName()));
        } catch (Exception e) {
            log.warn(String.format("failed to init metaDB dataSource, name=%s", metaDbName), e);
            // Any read, parse or construction failure stops the JVM with status -1, so this method
            // returns only after the adapter was built.
            System.exit(-1);
        }
        return dataSourceAdapter;
    }

    /**
     * get a data source
     *
     * @param dataSourceName dataSource name
     */
    public DataSourceAdapter getDataSource(String dataSourceName) {
        DataSourceAdapter dataSourceAdapter;
        try {
            DataSourceInfo dataSourceInfo = MetaHandler.getDataSourceConfigFromDB(dataSourceName);
            // The name is fetched from MetaHandler first, then built and probed by the factory; a
            // failure at either step is logged with its cause and rethrown carrying the data
            // source name.
            dataSourceAdapter = DataSourceFactory.getDataSource(dataSourceInfo);
        } catch (Exception e) {
            log.warn(String.format("failed to init dataSource, name=%s", dataSourceName), e);
            throw new DefinedException(ErrorType.DATA_SOURCE_INIT_FAILED, String.format("dataSource:[%s] init failed", dataSourceName));
        }

        // isValid only decides whether success is logged; the adapter is returned either way.
        if (dataSourceAdapter.isValid()) {
            log.info("success to create datasource, dataSourceName = " + dataSourceName);
        }
        return dataSourceAdapter;
    }

    /**
     * 获取dataSourceInfo
     */
    public DataSourceInfo getDataSourceInfo(String dataSourceName) {
        try {
            return MetaHandler.getDataSourceConfigFromDB(dataSourceName);
        } catch (Exception e) {
            log.warn(String.format("failed to get dataSourceInfo, name=%s", dataSourceName), e);
            throw new DefinedException(ErrorType.DATA_SOURCE_INIT_FAILED, String.format("dataSource:[%s] init failed", dataSourceName));
        }
    }


    /**
     * Each call fetches the whole config again through getDataSourceInfo, so an unknown name
     * throws the same DefinedException as getDataSource does.
     */
    public int getClusterId(String datasourceName) {
        DataSourceInfo dataSourceInfo = getDataSourceInfo(datasourceName);
        return (int) dataSourceInfo.getClusterId();
    }

    /**
     * Uses the same lookup path as getClusterId and returns the configured tenant name unchanged.
     */
    public String getTenantName(String datasourceName) {
        DataSourceInfo dataSourceInfo = getDataSourceInfo(datasourceName);
        return dataSourceInfo.getTenantName();
    }


}
