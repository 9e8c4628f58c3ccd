/*
 * Records a worker's presence as a heartbeat row in history_worker, keyed by its IP, and deletes
 * that row on request.
 */
package com.veldevel.tools.migrator.dao;

import com.veldevel.tools.migrator.common.util.DaoUtils;

import java.sql.Connection;
import java.sql.SQLException;

public class HistoryWorkerDao {

    /**
     * The first insert sets job_count to 0 and status to ONLINE. On a duplicate key only gmt_alive
     * and job_count change, so version, limit and group stay as first written.
     */
    private static final String REPORT_HEARTBEAT_SQL = "INSERT INTO history_worker(worker_ip,"
        + "worker_version,job_limit,worker_group,job_count,status) values(?, ?, ?, ?, 0, 'ONLINE')"
        + " ON DUPLICATE KEY UPDATE gmt_alive = now(), job_count = ?";
    private static final String DELETE_HEARTBEAT_SQL = "DELETE FROM history_worker WHERE worker_ip = ?";

    public static void reportHeartbeat(Connection connection, String ip,
        String version, Integer limit, String group, Integer count) throws SQLException {
        // count binds the fifth placeholder, the one in the ON DUPLICATE KEY UPDATE clause.
        Object[] sqlParam = {ip, version, limit, group, count};
        DaoUtils.update(connection, REPORT_HEARTBEAT_SQL, sqlParam);
    }

    public static void deleteHeartbeat(Connection connection, String ip) throws SQLException {
        DaoUtils.update(connection, DELETE_HEARTBEAT_SQL, ip);
    }
}
