/*
 * Runs a delete job as a three-stage pipeline: readers move tasks from taskTunnel into
 * checkTunnel, checkers pass records on to deleteTunnel, and deleters consume deleteTunnel. Each
 * timer pass reports both tunnels and updates their rate limits.
 */
package com.veldevel.tools.migrator.job;

import com.veldevel.tools.migrator.core.runner.CheckDataFromRecordRunner;
import com.veldevel.tools.migrator.core.runner.DeleteDataFromRecordRunner;
import com.veldevel.tools.migrator.core.runner.ReadDataFromTaskRunner;
import com.veldevel.tools.migrator.core.tunnel.CheckTunnel;
import com.veldevel.tools.migrator.core.tunnel.DeleteTunnel;

public class DeleteJob extends AbstractJob {
    private CheckTunnel checkTunnel = null;
    private DeleteTunnel deleteTunnel = null;

    @Override
    void processJobInternal() {
        checkTunnel = new CheckTunnel(jobMeta);
        deleteTunnel = new DeleteTunnel(jobMeta);
        for (int i = 0; i < jobMeta.getReaderTaskCount(); i++) {
            ReadDataFromTaskRunner readDataFromTaskRunner = new ReadDataFromTaskRunner();
            readDataFromTaskRunner.setReadTunnel(taskTunnel);
            readDataFromTaskRunner.setWriteTunnel(checkTunnel);
            readDataFromTaskRunner.setName("Job-" + jobMeta.getJobId() + "-DeleteReader-" + i);
            childRunners.add(getExecutorService().submit(readDataFromTaskRunner));
        }
        // There are as many checkers as readers, while the number of deleters follows the writer
        // count. So 2 readers and 3 writers start 7 runners besides the task generator.
        for (int i = 0; i < jobMeta.getReaderTaskCount(); i++) {
            CheckDataFromRecordRunner checkDataFromRecordRunner = new CheckDataFromRecordRunner();
            checkDataFromRecordRunner.setReadTunnel(checkTunnel);
            checkDataFromRecordRunner.setWriteTunnel(deleteTunnel);
            checkDataFromRecordRunner.setName("Job-" + jobMeta.getJobId() + "-DeleteChecker-" + i);
            childRunners.add(getExecutorService().submit(checkDataFromRecordRunner));
        }
        for (int i = 0; i < jobMeta.getWriterTaskCount(); i++) {
            DeleteDataFromRecordRunner deleteDataFromRecordRunner =
                    new DeleteDataFromRecordRunner();
            // Deleters get no write tunnel; deleteTunnel is their last stage.
            deleteDataFromRecordRunner.setReadTunnel(deleteTunnel);
            deleteDataFromRecordRunner.setName("Job-" + jobMeta.getJobId() + "-DeleteDeleter-" + i);
            childRunners.add(getExecutorService().submit(deleteDataFromRecordRunner));
        }
    }

    @Override
    void doTimerTask() {
        // checkTunnel and deleteTunnel are null until processJobInternal runs, so this depends on
        // processJob calling that first.
        checkTunnel.report();
        deleteTunnel.report();
        checkTunnel.updateRateLimit();
        deleteTunnel.updateRateLimit();
    }
}
