/*
 * Stand-in for the proxy client's router factory (the proxy client of the target database is not
 * used here): builds the router of a statement on a group connection.
 */
package com.alipay.oceanbase.obproxy.route;

import com.alipay.oceanbase.obproxy.connection.ObGroupConnection;

import java.util.List;

public class ObStatementRouterFactory {

    /**
     * The statement, its arguments and the mode choose among the servers of the data; with the
     * stand-in's single server they all route to the connection's own server.
     */
    public static ObStatementRouter createAndFillRouter(String sql, ObRouteMode routeMode,
                                                        ObGroupConnection connection, List<Object> arguments,
                                                        Object routeHint) {
        return new ObStatementRouter(connection);
    }
}
