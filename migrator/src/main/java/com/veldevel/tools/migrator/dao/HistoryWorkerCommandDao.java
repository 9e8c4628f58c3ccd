/*
 * Polls history_worker_command for PENDING commands addressed to one worker IP and marks a handled
 * command DONE by its id.
 */
package com.veldevel.tools.migrator.dao;

import com.veldevel.tools.migrator.common.dto.WorkerCommand;
import com.veldevel.tools.migrator.common.util.DaoUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HistoryWorkerCommandDao {

    /**
     * Returns at most 100 rows, lowest id first, and FOR UPDATE locks the selected rows for the
     * rest of the surrounding transaction.
     */
    private static final String FETCH_COMMANDS_SQL = "SELECT id, command_type, command_param FROM history_worker_command"
        + " WHERE worker_ip = ? AND command_status = 'PENDING' ORDER BY ID LIMIT 100 FOR UPDATE";
    private static final String CONSUME_COMMAND_SQL =
        "UPDATE history_worker_command SET command_status = 'DONE' WHERE id = ?";

    public static List<WorkerCommand> batchFetchCommands(Connection connection, String ip) throws SQLException {
        String[] sqlParam = {ip};
        List<Map<String, Object>> list = DaoUtils.query(connection, FETCH_COMMANDS_SQL, sqlParam);
        return list.stream().map(WorkerCommand::new).collect(Collectors.toList());
    }

    public static void consumeCommand(Connection connection, String id) throws SQLException {
        // Leaves the connection in manual-commit mode, so the DONE status is not saved until the
        // caller commits.
        connection.setAutoCommit(false);
        DaoUtils.update(connection, CONSUME_COMMAND_SQL, id);
    }
}
