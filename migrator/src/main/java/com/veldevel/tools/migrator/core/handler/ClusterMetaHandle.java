/*
 * Loads one cluster's name, used read and write quotas and size limits from the migration_clusters
 * table of the metadata data source. The query sits in an anonymous AbstractReadHandler, which
 * HandlerUtils.runWithSimpleRetry executes. That handler supplies the connection, and this class
 * only prepares, runs and closes the statement.
 */
package com.veldevel.tools.migrator.core.handler;

import org.apache.commons.dbutils.DbUtils;
import com.veldevel.tools.migrator.core.meta.ClusterMeta;
import com.veldevel.tools.migrator.framework.MainFramework;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterMetaHandle {
    private static final Logger log = LoggerFactory.getLogger(ClusterMetaHandle.class);
    private final static String GET_CLUSTER_INFO = "SELECT cluster_name, read_used_quota, write_used_quota, read_size_limit, write_size_limit " +
            "FROM migration_clusters WHERE cluster_id = ?";

    /**
     * Returns null when no row matches clusterId, so the cast sees either a ClusterMeta or null.
     */
    public static ClusterMeta getClusterMeta(long clusterId) throws SQLException {
        return (ClusterMeta)HandlerUtils.runWithSimpleRetry(new AbstractReadHandler(MainFramework.getMetaDataSource()) {
            @Override
            public Object run(Connection connection) throws SQLException {
                ClusterMeta ret = null;
                PreparedStatement preparedStatement = null;
                ResultSet resultSet = null;

                try {
                    preparedStatement = connection.prepareStatement(GET_CLUSTER_INFO);
                    preparedStatement.setLong(1, clusterId);
                    resultSet = preparedStatement.executeQuery();

                    if (resultSet.next()) {
                        ClusterMeta clusterMeta = new ClusterMeta();
                        // The id is copied from the argument because the query does not select
                        // cluster_id.
                        clusterMeta.setClusterId(clusterId);
                        clusterMeta.setClusterName(resultSet.getString("cluster_name"));
                        clusterMeta.setReadUsedQuota(resultSet.getLong("read_used_quota"));
                        clusterMeta.setWriteUsedQuota(resultSet.getLong("write_used_quota"));
                        clusterMeta.setReadSizeLimit(resultSet.getLong("read_size_limit"));
                        clusterMeta.setWriteSizeLimit(resultSet.getLong("write_size_limit"));
                        ret = clusterMeta;
                    }

                } finally {
                    // Only the statement and result set are closed here; the connection is left to
                    // the handler that opened it.
                    DbUtils.closeQuietly(resultSet);
                    DbUtils.closeQuietly(preparedStatement);
                }

                return ret;
            }
        });
    }

}
