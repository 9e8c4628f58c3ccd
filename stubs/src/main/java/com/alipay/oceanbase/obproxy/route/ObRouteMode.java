/*
 * Stand-in for the proxy client's route modes (the proxy client of the target database is not
 * used here).
 */
package com.alipay.oceanbase.obproxy.route;

public enum ObRouteMode {
    /**
     * Send a statement to the server that leads the data it touches.
     */
    LEADER_FIRST_ROUTE_MODE
}
