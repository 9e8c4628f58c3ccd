/*
 * Static JDBC helpers that read history_job rows and move them through their lifecycle, each
 * running its SQL through DaoUtils on a Connection the caller supplies. A job is marked RUNNING
 * with the worker's address and a fresh gmt_start, then ends as SUCCESS or FAILED with gmt_finish
 * stamped. updateRunningJobToRunnable sends every RUNNING job held by one worker address back to
 * RUNNABLE. No method commits or closes the connection, so transaction handling stays with the
 * caller.
 */
package com.veldevel.tools.migrator.dao;

import com.veldevel.tools.migrator.common.dto.HistoryJob;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.enums.JobStatus;
import com.veldevel.tools.migrator.common.exception.JobNotFoundException;
import com.veldevel.tools.migrator.common.util.DaoUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class HistoryJobDao {

    /**
     * Upper bound, in characters, on the error_msg that updateJobFailed writes.
     */
    private static final Integer MAX_ERROR_LENTH = 1000;
    private static final String UPDATE_JOB_STATUS_SQL =
        "UPDATE history_job SET job_status = ?, worker_ip = ? WHERE id = ?";
    /**
     * Clearing gmt_finish means a job that runs again does not keep the end time of an earlier
     * run.
     */
    private static final String UPDATE_JOB_RUNNING_SQL =
        "UPDATE history_job SET job_status = 'RUNNING', worker_ip = ?, " +
            "gmt_start = now(), gmt_finish = null WHERE id = ?";
    /**
     * Success also wipes error_type and error_msg, so a job that failed before and then succeeds
     * carries no stale error.
     */
    private static final String UPDATE_JOB_SUCCESS_SQL =
        "UPDATE history_job SET job_status = 'SUCCESS', gmt_finish = now(), " +
            "error_type = null, error_msg = null WHERE id = ?";
    private static final String UPDATE_JOB_FAILED_SQL =
        "UPDATE history_job SET job_status = 'FAILED', gmt_finish = now(), " +
            "error_type = ?, error_msg = ? WHERE id = ?";
    private static final String UPDATE_RUNNING_JOB_RUNNABLE_SQL = "UPDATE history_job SET job_status = 'RUNNABLE' " +
        "WHERE worker_ip = ? and job_status = 'RUNNING'";

    private static final String QUERY_JOB_SQL =
        "SELECT id, job_status, job_type, table_id, source_ds, target_ds, print_sql_trace, date_start, " +
            "date_end, child_jobs, logictable_id, source_table_name, target_table_name, task_generator_id, " +
            "parameter, sharding_parameter FROM history_job WHERE id = ?";
    private static final String UPDATE_JOB_GENERATOR_SQL = "UPDATE history_job SET task_generator_id = ? WHERE id = ?";

    /**
     * Matches on worker_ip and current status only, so one statement resets every RUNNING job of
     * that address; the returned int is whatever DaoUtils.update reports.
     */
    public static int updateRunningJobToRunnable(Connection connection, String ip) throws SQLException {
        return DaoUtils.update(connection, UPDATE_RUNNING_JOB_RUNNABLE_SQL, ip);
    }

    public static void updateJobStatusAndIp(
        Connection connection, JobStatus jobStatus, String ip, String jobId) throws SQLException {
        DaoUtils.update(connection, UPDATE_JOB_STATUS_SQL, jobStatus.name(), ip, jobId);
    }

    public static void updateJobRunning(Connection connection, String ip, String jobId) throws SQLException {
        DaoUtils.update(connection, UPDATE_JOB_RUNNING_SQL, ip, jobId);
    }

    public static void updateJobSuccess(Connection connection, String jobId) throws SQLException {
        DaoUtils.update(connection, UPDATE_JOB_SUCCESS_SQL, jobId);
    }

    public static void updateJobFailed(Connection connection, ErrorType errorType, String errorMsg, String jobId)
        throws SQLException {
        // A 1500-character message is cut to its first 1000 characters. A null errorMsg throws
        // NullPointerException here, before any SQL runs.
        if (errorMsg.length() > MAX_ERROR_LENTH) {
            errorMsg = errorMsg.substring(0, MAX_ERROR_LENTH);
        }
        DaoUtils.update(connection, UPDATE_JOB_FAILED_SQL, errorType.name(), errorMsg, jobId);
    }

    /**
     * Only the first row is used, and an id with no row raises JobNotFoundException instead of
     * returning null.
     */
    public static HistoryJob queryJob(Connection connection, String jobId) throws SQLException, JobNotFoundException {
        List<Map<String, Object>> list = DaoUtils.query(connection, QUERY_JOB_SQL, jobId);
        if (list.isEmpty()) {
            throw new JobNotFoundException(jobId);
        }
        return new HistoryJob(list.get(0));
    }

    public static void updateJobGenerator(Connection connection,
        String taskGeneratorId, String jobId) throws SQLException {
        DaoUtils.update(connection, UPDATE_JOB_GENERATOR_SQL, taskGeneratorId, jobId);
    }
}
