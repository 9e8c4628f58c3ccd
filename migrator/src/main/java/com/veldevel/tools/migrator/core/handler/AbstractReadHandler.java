/*
 * Base for handlers that read from a data source: each connection they ask for comes from the
 * adapter's plain getConnection.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.datasource.DataSourceAdapter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Takes connections from the adapter's read side.
 */
public abstract class AbstractReadHandler extends AbstractHandler {
    public AbstractReadHandler(DataSourceAdapter dataSourceAdapter) {
        super(dataSourceAdapter);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return this.dataSourceAdapter.getConnection();
    }
}
