/*
 * Thin wrappers over the commons-dbutils QueryRunner that run an update or a query on a connection
 * the caller supplies and keeps open; a query returns one map per row, keyed by column label.
 */
package com.veldevel.tools.migrator.common.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoUtils {

    private static final Logger log = LoggerFactory.getLogger(DaoUtils.class);

    public static int update(Connection connection, String sql, Object... params) throws SQLException {
        QueryRunner queryRunner = new QueryRunner();
        // params is null only when the caller passes an explicit null; calling with no extra
        // arguments gives an empty array and takes the second path.
        if (params == null) {
            log.debug("Execute Update: {}", sql);
            return queryRunner.update(connection, sql);
        }
        log.debug("Execute Update: {}, Params: {}", sql, Arrays.toString(params));
        return queryRunner.update(connection, sql, params);
    }

    public static List<Map<String, Object>> query(Connection connection, String sql, Object... params) throws SQLException {
        QueryRunner queryRunner = new QueryRunner();
        if (params == null) {
            return queryRunner.query(connection, sql, new MapListHandler());
        }
        return queryRunner.query(connection, sql, new MapListHandler(), params);
    }
}
