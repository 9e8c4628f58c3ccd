/*
 * Builds the check pipeline of one job by submitting runners to the job's executor. Reader runners
 * take tasks from taskTunnel and put what they read into checkTunnel. The same number of checker
 * runners take from checkTunnel. Each timer tick reports on checkTunnel and updates its rate
 * limit.
 */
package com.veldevel.tools.migrator.job;

import com.veldevel.tools.migrator.core.runner.CheckDataFromRecordRunner;
import com.veldevel.tools.migrator.core.runner.ReadDataFromTaskRunner;
import com.veldevel.tools.migrator.core.tunnel.CheckTunnel;

/**
 * Pipeline: task tunnel, readers, checkTunnel, checkers. Nothing is written or deleted.
 */
public class CheckJob extends AbstractJob {
    /**
     * Set by processJobInternal; doTimerTask relies on that call having run first.
     */
    private CheckTunnel checkTunnel = null;

    @Override
    void processJobInternal() {
        checkTunnel = new CheckTunnel(jobMeta);
        for (int i = 0; i < jobMeta.getReaderTaskCount(); i++) {
            ReadDataFromTaskRunner readDataFromTaskRunner = new ReadDataFromTaskRunner();
            readDataFromTaskRunner.setReadTunnel(taskTunnel);
            readDataFromTaskRunner.setWriteTunnel(checkTunnel);
            readDataFromTaskRunner.setName("Job-" + jobMeta.getJobId() + "-CheckReader-" + i);
            // Each future is kept in childRunners, so the job can follow its runners after
            // submitting them.
            childRunners.add(getExecutorService().submit(readDataFromTaskRunner));
        }
        // The checkers are counted by getReaderTaskCount, so there are as many checkers as
        // readers.
        for (int i = 0; i < jobMeta.getReaderTaskCount(); i++) {
            CheckDataFromRecordRunner checkDataFromRecordRunner = new CheckDataFromRecordRunner();
            checkDataFromRecordRunner.setReadTunnel(checkTunnel);
            checkDataFromRecordRunner.setName("Job-" + jobMeta.getJobId() + "-CheckChecker-" + i);
            childRunners.add(getExecutorService().submit(checkDataFromRecordRunner));
        }
    }

    @Override
    void doTimerTask() {
        // The report comes before the rate-limit update.
        checkTunnel.report();
        checkTunnel.updateRateLimit();
    }
}
