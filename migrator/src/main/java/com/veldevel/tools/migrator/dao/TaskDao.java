/*
 * Persists and reads rows of the task table, where each row belongs to a job through job_id and
 * carries a task_index, a primary-key range, a cursor and a status. Reads build TaskMeta objects
 * tied to the caller's JobMeta, and writes turn the key bounds back into SQL strings.
 */
package com.veldevel.tools.migrator.dao;

import com.veldevel.tools.migrator.common.util.DaoUtils;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TaskDao {

    private static final String BATCH_QUERY_TASKS_SQL =
        "SELECT job_id,task_index, pk_min,pk_max,task_status,pk_cursor,partition_name from task " +
        "where job_id = ? and task_status <> 'SUCCESS'";
    private static final String QUERY_ABNORMAL_TASK_INDEX_SQL = "SELECT task_index FROM task WHERE job_id = ? "
        + "and (task_status <> 'SUCCESS' or pk_cursor is null)";
    private static final String SAVE_TASK_SQL =
        "REPLACE INTO task (job_id, task_index, task_status, pk_min, pk_max, pk_cursor, partition_name) "
            + "values(?, ?, ?, ?, ?, ?, ?)";

    /**
     * Loads only tasks whose status is not SUCCESS, and every returned TaskMeta shares the same
     * jobMeta instance.
     */
    public static List<TaskMeta> batchQueryTasks(Connection connection, JobMeta jobMeta) throws SQLException {
        List<Map<String, Object>> result = DaoUtils.query(connection, BATCH_QUERY_TASKS_SQL, jobMeta.getJobId());
        return result.stream().map(o -> new TaskMeta(o, jobMeta)).collect(Collectors.toList());
    }

    /**
     * A task counts as abnormal if it is not SUCCESS or has no cursor. The query has no ORDER BY,
     * so the database decides which matching index comes first; null means no task matches.
     */
    public static Long queryAbnormalTaskIndex(Connection connection, String jobId) throws SQLException {
        List<Map<String, Object>> list = DaoUtils.query(connection, QUERY_ABNORMAL_TASK_INDEX_SQL, jobId);
        if (list.isEmpty()) {
            return null;
        }
        return (Long) list.get(0).get("task_index");
    }

    public static void saveTask(Connection connection, TaskMeta taskMeta) throws SQLException {
        // Null key bounds or a null cursor are stored as SQL NULL. REPLACE INTO overwrites a row
        // with the same unique key, so saving again updates the task in place.
        Object[] sqlParam = {taskMeta.getJobMeta().getJobId(), taskMeta.getTaskIndex(),
            taskMeta.getTaskStatus().name(),
            taskMeta.getMinPrimaryKey() == null ? null : taskMeta.getMinPrimaryKey().toSqlString(),
            taskMeta.getMaxPrimaryKey() == null ? null : taskMeta.getMaxPrimaryKey().toSqlString(),
            taskMeta.getCursorPrimaryKey() == null ? null : taskMeta.getCursorPrimaryKey().toSqlString(),
            taskMeta.getPartitionName()};
        DaoUtils.update(connection, SAVE_TASK_SQL, sqlParam);
    }
}
