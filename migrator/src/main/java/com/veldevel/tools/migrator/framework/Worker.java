/*
 * Runs one job by id on the current thread and records its outcome in the metadata database. run
 * names the thread, builds the job through JobFactory and runs it. On success, finishJob marks the
 * job done, makes its child jobs runnable and stamps the table's migrated or deleted date, all in
 * one transaction. On a JobException or RuntimeException, run stops the job's data adapter and
 * records a failure; on interruption it stops the job but records nothing.
 */
package com.veldevel.tools.migrator.framework;

import com.veldevel.tools.migrator.common.dto.HistoryJob;
import com.veldevel.tools.migrator.common.enums.JobStatus;
import com.veldevel.tools.migrator.common.exception.JobException;
import com.veldevel.tools.migrator.common.exception.JobNotFoundException;
import com.veldevel.tools.migrator.dao.HistoryJobDao;
import com.veldevel.tools.migrator.dao.MigrationTablesDao;
import com.veldevel.tools.migrator.job.AbstractJob;
import com.veldevel.tools.migrator.job.JobFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Worker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(Worker.class);
    private String jobId;

    public Worker(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public void run() {
        // For job id 42 the thread is named WorkerThread-42-Main.
        String threadName = String.format("WorkerThread-%s-Main", jobId);
        Thread.currentThread().setName(threadName);
        AbstractJob job = null;
        try {
            log.info("Start Run Job {}", jobId);
            job = JobFactory.getJob(jobId);
            job.run();
            log.info("Run Job {} Success", jobId);
            finishJob(jobId);
        } catch (InterruptedException e) {
            if (job != null) {
                job.getJobMeta().closeDataAdapter();
                job.getJobMeta().setToStop(true);
            }
            // An interrupt writes no status, so the job's stored state is left as it was.
            log.info("Job({}) Is Interrupted: ", jobId, e);
        } catch (JobException e) {
            // job is null when JobFactory itself failed, so there is nothing to stop and only the
            // failure is written.
            if (job != null) {
                job.getJobMeta().closeDataAdapter();
                job.getJobMeta().setToStop(true);
            }
            log.error("job exception:", e);
            updateJobFailed(e);
        } catch (RuntimeException e) {
            log.error("unknown exception:", e);
            if (job != null) {
                job.getJobMeta().closeDataAdapter();
                job.getJobMeta().setToStop(true);
            }
            // Wrapping gives updateJobFailed the job id. This catch also receives the
            // RuntimeException that finishJob throws when its database update fails.
            updateJobFailed(new JobException(jobId, e));
        }
        log.info(threadName + " exit.");
    }

    private void finishJob(String jobId) {
        try {
            try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
                // Auto-commit is off so that the success mark, the child status changes and the
                // table date are committed together by the single commit below.
                connection.setAutoCommit(false);
                HistoryJobDao.updateJobSuccess(connection, jobId);

                HistoryJob historyJob = HistoryJobDao.queryJob(connection, jobId);
                for (String childJobId : historyJob.getChildJobs()) {
                    // Each child job is set to RUNNABLE with a null IP argument.
                    HistoryJobDao.updateJobStatusAndIp(connection, JobStatus.RUNNABLE, null, childJobId);
                }

                // MIGRATE stores dateEnd as the table's migrated date, and DELETE and QUICK_DELETE
                // store it as the deleted date; other types change no table date.
                switch (historyJob.getJobType()) {
                    case MIGRATE:
                        MigrationTablesDao.updateTableDateMigrated(
                                connection, historyJob.getDateEnd(), historyJob.getTableId()
                        );
                        break;
                    case DELETE:
                    case QUICK_DELETE:
                        MigrationTablesDao.updateTableDateDeleted(
                                connection, historyJob.getDateEnd(), historyJob.getTableId()
                        );
                        break;
                    default:
                        break;
                }
                connection.commit();
            }
        } catch (SQLException | JobNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void updateJobStatus(JobStatus status, String jobId) {
        log.info("Job({}) Will Be Update To {}.", jobId, status);
        try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
            HistoryJobDao.updateJobStatusAndIp(
                    connection, status, MainFramework.getClientIp(), jobId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void updateJobFailed(JobException jobException) {
        try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
            HistoryJobDao.updateJobFailed(connection, jobException.getErrorType(),
                    jobException.getMessage(), jobException.getJobId());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
