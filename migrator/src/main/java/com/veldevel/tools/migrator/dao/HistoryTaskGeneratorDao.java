/*
 * Saves and loads history_task_generator rows, writing a TaskGenerator's enums and savepoint as
 * strings and rebuilding the object from the row map on read.
 */
package com.veldevel.tools.migrator.dao;

import com.veldevel.tools.migrator.common.dto.TaskGenerator;
import com.veldevel.tools.migrator.common.exception.TaskGeneratorNotFoundException;
import com.veldevel.tools.migrator.common.util.DaoUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class HistoryTaskGeneratorDao {

    /**
     * REPLACE INTO overwrites a row with the same unique key, so repeated saves keep only the
     * latest task count and savepoints.
     */
    private static final String SAVE_TASK_GENERATOR_SQL =
        "REPLACE INTO history_task_generator (id, generator_type, generator_status, "
            + "task_count, generator_savepoint, generator_partition_savepoint) VALUES (?, ?, ?, ?, ?, ?)";

    private static final String QUERY_TASK_GENERATOR_SQL =
        "SELECT id, generator_type, generator_status, task_count, generator_savepoint, "
            + "generator_partition_savepoint FROM  history_task_generator WHERE id = ?";

    public static void saveTaskGenerator(Connection connection, TaskGenerator taskGenerator) throws SQLException {
        // Enums are stored by name(), so a null type or status throws NullPointerException. A null
        // savepoint becomes SQL NULL; otherwise its toSqlString() form is stored.
        Object[] sqlParam = {
            taskGenerator.getId(), taskGenerator.getGeneratorType().name(),
            taskGenerator.getGeneratorStatus().name(), taskGenerator.getTaskCount(),
            taskGenerator.getGeneratorSavePoint() == null ? null : taskGenerator.getGeneratorSavePoint().toSqlString(),
            taskGenerator.getGeneratorPartitionSavepoint()
        };
        DaoUtils.update(connection, SAVE_TASK_GENERATOR_SQL, sqlParam);
    }

    /**
     * jobId plays no part in the query and only labels the TaskGeneratorNotFoundException raised
     * when no row matches taskGeneratorId.
     */
    public static TaskGenerator queryTaskGenerator(Connection connection,
        String taskGeneratorId, String jobId) throws SQLException, TaskGeneratorNotFoundException {
        List<Map<String, Object>> list = DaoUtils.query(connection, QUERY_TASK_GENERATOR_SQL, taskGeneratorId);
        if (list.isEmpty()) {
            throw new TaskGeneratorNotFoundException(jobId, taskGeneratorId);
        }
        return new TaskGenerator(list.get(0));
    }
}
