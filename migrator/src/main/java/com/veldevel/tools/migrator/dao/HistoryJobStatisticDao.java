/*
 * Writes and reads the history_job_statistic row for a job id, turning a JobStatistic into
 * positional SQL parameters and rebuilding one from a DaoUtils row map.
 */
package com.veldevel.tools.migrator.dao;

import com.veldevel.tools.migrator.common.dto.JobStatistic;
import com.veldevel.tools.migrator.common.exception.JobStatisticNotFoundException;
import com.veldevel.tools.migrator.common.util.DaoUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class HistoryJobStatisticDao {

    /**
     * REPLACE INTO overwrites a row with the same unique key instead of failing, so saving again
     * for a job replaces its earlier figures.
     */
    private static final String SAVE_JOB_STATISTIC_SQL =
        "REPLACE INTO history_job_statistic(job_id, data_size, row_count, data_size_ps, " +
            "row_count_ps, avg_put_wait_time_us, avg_take_wait_time_us, unmatched_row_count, read_row_count, " +
            "read_row_count_ps, total_row_count, cpu_limit, mem_limit) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Selects eleven of the thirteen saved columns: saveJobStatistic writes cpu_limit and
     * mem_limit, but this query does not read them back.
     */
    private static final String QUERY_JOB_STATISTIC_SQL =
        "SELECT job_id, data_size, row_count, data_size_ps, row_count_ps, avg_put_wait_time_us,"
            + "    avg_take_wait_time_us, unmatched_row_count, read_row_count, read_row_count_ps, "
            + "total_row_count FROM  history_job_statistic WHERE job_id = ?";

    public static void saveJobStatistic(Connection connection, JobStatistic jobStatistic) throws SQLException {
        // The array order must match the column list in SAVE_JOB_STATISTIC_SQL position by
        // position, because the values bind to the placeholders in sequence.
        Object[] sqlParam = {
            jobStatistic.getJobId(), jobStatistic.getDataSize(),
            jobStatistic.getRowCount(), jobStatistic.getDataSizePs(),
            jobStatistic.getRowCountPs(), jobStatistic.getAvgPutWaitTimeUs(),
            jobStatistic.getAvgTakeWaitTimeUs(), jobStatistic.getUnmatchedRowCount(),
            jobStatistic.getReadRowCount(),jobStatistic.getReadRowCountPs(), jobStatistic.getTotalRowCount(),
            jobStatistic.getCpuLimit(), jobStatistic.getMemLimit()};
        DaoUtils.update(connection, SAVE_JOB_STATISTIC_SQL, sqlParam);
    }

    public static JobStatistic queryJobStatistic(Connection connection, String jobId) throws SQLException,
        JobStatisticNotFoundException {
        List<Map<String, Object>> list = DaoUtils.query(connection, QUERY_JOB_STATISTIC_SQL, jobId);
        // A job with no statistic row raises JobStatisticNotFoundException instead of returning
        // null.
        if (list.isEmpty()) {
            throw new JobStatisticNotFoundException(jobId);
        }
        return new JobStatistic(list.get(0));
    }
}
