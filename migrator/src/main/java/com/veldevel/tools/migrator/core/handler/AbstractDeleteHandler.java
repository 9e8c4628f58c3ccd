/*
 * Base for handlers that delete from the source: each connection they ask for comes from the
 * adapter's getConnectionForDelete rather than getConnection.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.datasource.DataSourceAdapter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Takes connections from the adapter's delete side.
 */
public abstract class AbstractDeleteHandler extends AbstractHandler {
    public AbstractDeleteHandler(DataSourceAdapter dataSourceAdapter) {
        super(dataSourceAdapter);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return this.dataSourceAdapter.getConnectionForDelete();
    }
}
