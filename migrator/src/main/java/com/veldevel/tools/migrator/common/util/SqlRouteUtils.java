/*
 * Builds a router for one statement through the OceanBase proxy routing library in leader-first
 * route mode, passing the SQL text, the group connection and the prepared arguments. It returns
 * the next available server the router reports for that statement.
 */
package com.veldevel.tools.migrator.common.util;

import com.alipay.oceanbase.obproxy.connection.ObGroupConnection;
import com.alipay.oceanbase.obproxy.data.ObServerAddr;
import com.alipay.oceanbase.obproxy.route.ObRouteMode;
import com.alipay.oceanbase.obproxy.route.ObStatementRouter;
import com.alipay.oceanbase.obproxy.route.ObStatementRouterFactory;

import java.sql.SQLException;
import java.util.List;

public class SqlRouteUtils {

    /**
     * 根据sql语句封装observerAddr
     * @return
     */
    public static ObServerAddr routeSql(ObGroupConnection connection, String sql, List<Object> preparedArguments)
            throws SQLException {
        ObStatementRouter router = ObStatementRouterFactory.createAndFillRouter(sql, ObRouteMode.LEADER_FIRST_ROUTE_MODE,
                connection, preparedArguments, null);
        return router.getNextAvailServer();
    }
}
