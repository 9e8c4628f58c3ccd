/*
 * Loads one tenant's quota and limit settings from the history_tenant table in the metadata
 * database. The query runs inside an AbstractReadHandler given to HandlerUtils.runWithSimpleRetry,
 * whose result is cast back to TenantMeta; null means no row matched.
 */
package com.veldevel.tools.migrator.core.handler;

import org.apache.commons.dbutils.DbUtils;
import com.veldevel.tools.migrator.core.meta.TenantMeta;
import com.veldevel.tools.migrator.framework.MainFramework;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantMetaHandle {
    private static final Logger log = LoggerFactory.getLogger(TenantMetaHandle.class);
    private static final String GET_TENANT_INFO =
            "SELECT tenant_name, cluster_name, read_used_quota, write_used_quota, "
                    + "read_size_limit, write_size_limit, is_limit FROM history_tenant WHERE tenant_name = ?";

    public static TenantMeta getTenantMeta(final String tenantName) throws SQLException {
        // The name parameter is final so the anonymous handler can capture it.
        return (TenantMeta) HandlerUtils.runWithSimpleRetry(new AbstractReadHandler(MainFramework.getMetaDataSource()) {
            @Override
            public Object run(Connection con) throws SQLException {
                TenantMeta ret = null;
                PreparedStatement preparedStatement = null;
                ResultSet resultSet = null;
                try {
                    preparedStatement = con.prepareStatement(GET_TENANT_INFO);
                    preparedStatement.setString(1, tenantName);
                    resultSet = preparedStatement.executeQuery();
                    // Only the first row is read if the name matches several.
                    if (resultSet.next()) {
                        TenantMeta tenantMeta = new TenantMeta();
                        // The name comes from the argument rather than from the selected
                        // tenant_name column.
                        tenantMeta.setTenantName(tenantName);
                        tenantMeta.setClusterName(resultSet.getString("cluster_name"));
                        // Per JDBC, SQL NULL quota or size values read as 0, and a NULL is_limit
                        // reads as false.
                        tenantMeta.setReadUsedQuota(resultSet.getLong("read_used_quota"));
                        tenantMeta.setWriteUsedQuota(resultSet.getLong("write_used_quota"));
                        tenantMeta.setReadSizeLimit(resultSet.getLong("read_size_limit"));
                        tenantMeta.setWriteSizeLimit(resultSet.getLong("write_size_limit"));
                        tenantMeta.setLimit(resultSet.getBoolean("is_limit"));
                        ret = tenantMeta;
                    }
                } finally {
                    // Closing quietly in finally releases the result set and statement on success
                    // and on failure without replacing a query exception.
                    DbUtils.closeQuietly(resultSet);
                    DbUtils.closeQuietly(preparedStatement);
                }
                return ret;
            }
        });
    }

}
