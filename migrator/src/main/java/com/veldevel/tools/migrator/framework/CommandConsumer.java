/*
 * Runs a polling loop that fetches worker commands for this host's IP from the metadata database
 * and applies each one to its job. START_JOB submits a Worker to the shared pool and keeps its
 * Future under the job id. STOP_JOB and RESTART_JOB change the job's status and cancel that
 * Future. Each command's claim and job update share one connection and are committed together.
 * When a poll finds nothing, finished Futures are pruned and the remaining count goes to
 * MainFramework.setJobCount for heartbeats. After an interrupt, jobs still running are cancelled
 * and released.
 */
package com.veldevel.tools.migrator.framework;

import com.veldevel.tools.migrator.common.dto.HistoryJob;
import com.veldevel.tools.migrator.common.dto.WorkerCommand;
import com.veldevel.tools.migrator.common.enums.JobStatus;
import com.veldevel.tools.migrator.common.exception.CommandConsumeException;
import com.veldevel.tools.migrator.dao.HistoryJobDao;
import com.veldevel.tools.migrator.dao.HistoryWorkerCommandDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandConsumer implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(CommandConsumer.class);

    private ExecutorService workerThreadPool;
    /**
     * Read and written only by run() and cancelJobFuture. Entries leave only when their Future is
     * done, during an empty poll or at shutdown.
     */
    private Map<String, Future> jobFutureMap = new HashMap<>();

    public CommandConsumer(ExecutorService workerThreadPool){
        this.workerThreadPool = workerThreadPool;
    }

    @Override
    public void run() {
        String threadName = "CommandConsumer";
        Thread.currentThread().setName(threadName);

        while (true) {
            // The interrupt flag is checked once per poll and again after each committed command.
            // An interrupt during a sleep clears the flag, so the catch blocks must break
            // themselves.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            try {

                // A fresh metadata connection is opened and closed for every poll, including the
                // idle ones.
                try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
                    List<WorkerCommand> commandList = HistoryWorkerCommandDao.batchFetchCommands(connection, MainFramework.getClientIp());

                    if (commandList.isEmpty()) {
                        try {
                            // 清理已done的job
                            jobFutureMap.entrySet().removeIf(e -> e.getValue().isDone());
                            // Pruning happens only when a poll returns no commands, so while
                            // commands keep arriving the published job count can include finished
                            // jobs.
                            MainFramework.setJobCount(jobFutureMap.size());

                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                            log.warn(e.toString());
                            break;
                        }
                    } else {
                        log.info("Fetched {} Worker Command", commandList.size());

                        for (WorkerCommand command : commandList) {

                            log.info(String.format("Consume Command, Type %s, Param: %s",
                                command.getCommandType(), command.getCommandParam().toString()));
                            // Autocommit is off so that claiming the command and changing the job
                            // commit together after the switch. If an exception escapes first, no
                            // commit is issued for that command.
                            connection.setAutoCommit(false);

                            // 认领command
                            HistoryWorkerCommandDao.consumeCommand(connection, command.getId());

                            String jobId = command.getCommandParam().getJobId();
                            // The job is loaded for every command type, but only START_JOB reads
                            // it.
                            HistoryJob historyJob = HistoryJobDao.queryJob(connection, jobId);

                            switch (command.getCommandType()) {
                                case START_JOB:
                                    // A job that is not DISPATCHED or has an empty date range is
                                    // refused: the claim is committed, so the command is not
                                    // fetched again.
                                    try {
                                        checkJobValid(historyJob);
                                    } catch (CommandConsumeException e) {
                                        log.warn("Command {} refused: {}", command.getId(), e.getMessage());
                                        break;
                                    }
                                    // The job is marked running for this IP in the same
                                    // uncommitted transaction before the Worker is submitted.
                                    HistoryJobDao.updateJobRunning(connection, MainFramework.getClientIp(), jobId);
                                    Future future = workerThreadPool.submit(new Worker(jobId));
                                    // put replaces any Future already stored under this job id.
                                    jobFutureMap.put(jobId, future);
                                    break;
                                case STOP_JOB:
                                    // 更新 Job 状态
                                    HistoryJobDao.updateJobStatusAndIp(connection, JobStatus.PAUSED, MainFramework.getClientIp(), jobId);

                                    // 取消Future
                                    cancelJobFuture(jobId);
                                    break;
                                case RESTART_JOB:
                                    // Same as STOP_JOB except that the job becomes RUNNABLE rather
                                    // than PAUSED. If this worker holds no Future for the job,
                                    // cancelling only logs a warning.
                                    HistoryJobDao.updateJobStatusAndIp(connection, JobStatus.RUNNABLE, MainFramework.getClientIp(), jobId);
                                    cancelJobFuture(jobId);
                                    break;
                                default:
                                    // An unknown type throws before the commit, which skips the
                                    // rest of the batch and sends control to the outer handler's 5
                                    // s back-off.
                                    throw new Exception("Invalid Command Type");
                            }
                            // Commits are per command, so commands earlier in the batch stay
                            // committed even if a later one fails.
                            connection.commit();
                            // 提前返回
                            if (Thread.currentThread().isInterrupted()) {
                                // This break leaves only the batch loop; the outer while then sees
                                // the flag and exits.
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, whether SQL errors or an unknown command type, backs off 5 s before
                // the next poll.
                log.warn("exception: ", e);
                try {
                    // sleep 5s
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    log.warn(ex.toString());
                    break;
                }
            }
        }

        // On shutdown every job still running is cancelled and then set back to RUNNABLE with no
        // IP so another worker can claim it; a job already finished keeps the status it ended with.
        jobFutureMap.entrySet().removeIf(e -> e.getValue().isDone());
        // Futures are cancelled with interruption, and their ids stay in the map so the loop below
        // can reset each one.
        cancelJobFuture(jobFutureMap.keySet().toArray(new String[0]));
        try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
            // 将取消的jobList 设置回 可领取状态
            for(String jobId: jobFutureMap.keySet()){
                HistoryJobDao.updateJobStatusAndIp(connection, JobStatus.RUNNABLE, null, jobId);
            }
        } catch (SQLException e) {
            // A database failure here is rethrown unchecked, so the exit message below is not
            // logged.
            throw new RuntimeException(e);
        }

        log.info(threadName + " exit.");
    }

    /**
     * Both checks must pass. For example, a DISPATCHED job whose DateEnd equals its DateStart is
     * still refused, because the comparison requires the end to be strictly later.
     */
    private void checkJobValid(HistoryJob job) throws CommandConsumeException {
        if(job.getJobStatus() != JobStatus.DISPATCHED){
            throw new CommandConsumeException(String.format("Job(%s) Status = %s != DISPATCHED",
                job.getId(), job.getJobStatus()));
        }


        if(job.getDateEnd().compareTo(job.getDateStart()) <= 0){
            throw new CommandConsumeException("DateEnd <= DateStart");
        }
    }

    /**
     * 取消任务
     */
    private void cancelJobFuture(String... jobIds) {
        // An id with no Future is only logged. cancel(true) interrupts a running Worker, and a
        // false result, meaning already done or cancelled, is passed over silently. No entry is
        // removed from the map here.
        for (String jobId : jobIds) {
            // 取消Future
            if (jobFutureMap.get(jobId) == null) {
                log.warn("Job {} Not Found In FutureMap", jobId);
            } else if (jobFutureMap.get(jobId).cancel(true)) {
                log.info("Job {} Is Cancelled", jobId);
            }
        }
    }
}
