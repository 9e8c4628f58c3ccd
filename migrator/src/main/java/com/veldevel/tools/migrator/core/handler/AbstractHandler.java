package com.veldevel.tools.migrator.core.handler;

import org.apache.commons.dbutils.DbUtils;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base for handlers that run on one connection taken from the adapter and always closed
 * afterwards.
 */
public abstract class AbstractHandler implements IHandler {
    protected DataSourceAdapter dataSourceAdapter = null;

    public AbstractHandler(DataSourceAdapter dataSourceAdapter) {
        this.dataSourceAdapter = dataSourceAdapter;
    }

    @Override
    public Object run() throws SQLException {
        Object retObj = null;
        if (dataSourceAdapter == null) {
            throw new IllegalArgumentException("invalid data source adapter");
        }

        Connection connection = null;
        try {
            connection = getConnection();
            retObj = run(connection);
        } finally {
            DbUtils.closeQuietly(connection);
        }
        return retObj;
    }

    /**
     * get database connection
     *
     * @return connection
     * @throws SQLException if failed.
     */
    public abstract Connection getConnection() throws SQLException;

    /**
     * after getting connection, run.
     *
     * @param connection the connection to run with
     * @return return object.
     * @throws SQLException if failed.
     */
    public abstract Object run(Connection connection) throws SQLException;
}
