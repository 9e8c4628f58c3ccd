/*
 * Builds a DataSourceInfo for a named data source from its migration_datasources row in the
 * metadata database. The row's JSON config supplies the base, and the sys account details are
 * copied from the metadata data source's own info.
 */
package com.veldevel.tools.migrator.framework;

import com.alibaba.fastjson.JSON;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.dbutils.DbUtils;

public class MetaHandler {

    private static final String SELECT_DATASOURCE_CONFIG_SQL = "select cluster_id,dbtype,config,rate_limit from migration_datasources where dbname = ? ;";

    /**
     * Only the first matching row is read, and a missing row throws RuntimeException. Fields set
     * after parsing override any values the JSON gave for them.
     */
    public static DataSourceInfo getDataSourceConfigFromDB(String datasourceName) throws Exception {

        ResultSet rs = null;
        String configString = null;
        long clusterId = -1;
        int rateLimit = -1;
        String dbType = "";

        // A read-only connection is used. The ResultSet is not in the try-with-resources list, so
        // it is closed in finally.
        try (Connection connection = MainFramework.getMetaDataSource().getConnectionReadOnly();
             PreparedStatement ps = connection.prepareStatement(SELECT_DATASOURCE_CONFIG_SQL);){
            ps.setString(1, datasourceName);
            rs = ps.executeQuery();
            if (rs.next()) {
                clusterId = rs.getLong(1);
                dbType = rs.getString(2);
                configString = rs.getString(3);
                // getInt returns 0 for a NULL rate_limit, so the -1 default never reaches the
                // result: no row means an exception instead.
                rateLimit = rs.getInt(4);
            } else {
                throw new RuntimeException(String.format("Datasource(%s) Not Exist", datasourceName));
            }
        } finally {
            DbUtils.close(rs);
        }
        DataSourceInfo dataSourceInfo = JSON.parseObject(configString, DataSourceInfo.class);
        dataSourceInfo.setDataSourceName(datasourceName);
        dataSourceInfo.setClusterId(clusterId);
        dataSourceInfo.setDbType(dbType);
        dataSourceInfo.setRateLimit(rateLimit);
        dataSourceInfo.setSysUser(MainFramework.getMetaDataSource().getDataSourceInfo().getSysUser());
        dataSourceInfo.setSysPassword(MainFramework.getMetaDataSource().getDataSourceInfo().getSysPassword());
        dataSourceInfo.setSysDatabaseName(MainFramework.getMetaDataSource().getDataSourceInfo().getSysDatabaseName());
        return dataSourceInfo;
    }

}
