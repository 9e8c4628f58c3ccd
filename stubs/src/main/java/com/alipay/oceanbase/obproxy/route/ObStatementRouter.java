/*
 * Stand-in for the proxy client's statement router (the proxy client of the target database is
 * not used here). One server stands behind the stand-in's data sources, so every statement is
 * routed to the server the connection is open on.
 */
package com.alipay.oceanbase.obproxy.route;

import com.alipay.oceanbase.obproxy.connection.ObGroupConnection;
import com.alipay.oceanbase.obproxy.data.ObServerAddr;

import java.sql.SQLException;

public class ObStatementRouter {
    private final ObGroupConnection connection;

    ObStatementRouter(ObGroupConnection connection) {
        this.connection = connection;
    }

    public ObServerAddr getNextAvailServer() throws SQLException {
        if (connection.isClosed()) {
            throw new SQLException("connection is closed, no server to route to");
        }
        return connection.getServerAddr();
    }
}
