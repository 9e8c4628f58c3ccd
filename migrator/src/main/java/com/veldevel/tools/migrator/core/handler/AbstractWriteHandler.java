/*
 * Hands subclasses connections from the adapter's write side, so they only implement
 * run(Connection) and keep AbstractHandler's open, run and close sequence.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.datasource.DataSourceAdapter;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class AbstractWriteHandler extends AbstractHandler {
    public AbstractWriteHandler(DataSourceAdapter dataSourceAdapter) {
        super(dataSourceAdapter);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return this.dataSourceAdapter.getConnectionForWrite();
    }
}
