/*
 * Runs a migration as a two-stage pipeline: readers take tasks from taskTunnel and feed
 * writeTunnel, and writers consume writeTunnel. Each timer pass reports writeTunnel and updates
 * its rate limit.
 */
package com.veldevel.tools.migrator.job;

import com.veldevel.tools.migrator.core.runner.ReadDataFromTaskRunner;
import com.veldevel.tools.migrator.core.runner.WriteDataFromRecordRunner;
import com.veldevel.tools.migrator.core.tunnel.WriteTunnel;

public class MigrateJob extends AbstractJob {
    private WriteTunnel writeTunnel = null;

    @Override
    void processJobInternal() {

        writeTunnel = new WriteTunnel(jobMeta);

        // Reader and writer counts come from the job metadata; with 4 readers and 2 writers, six
        // runners join the task generator.
        for (int i = 0; i < jobMeta.getReaderTaskCount(); i++) {
            ReadDataFromTaskRunner readDataFromTaskRunner = new ReadDataFromTaskRunner();
            readDataFromTaskRunner.setReadTunnel(taskTunnel);
            readDataFromTaskRunner.setWriteTunnel(writeTunnel);
            readDataFromTaskRunner.setName("Job-" + jobMeta.getJobId() + "-MigrateReader-" + i);
            childRunners.add(getExecutorService().submit(readDataFromTaskRunner));
        }
        for (int i = 0; i < jobMeta.getWriterTaskCount(); i++) {
            WriteDataFromRecordRunner writeDataFromRecordRunner =
                    new WriteDataFromRecordRunner();
            writeDataFromRecordRunner.setReadTunnel(writeTunnel);
            writeDataFromRecordRunner.setName("Job-" + jobMeta.getJobId() + "-MigrateWriter-" + i);
            childRunners.add(getExecutorService().submit(writeDataFromRecordRunner));
        }
    }

    @Override
    void doTimerTask() {
        // writeTunnel is null until processJobInternal has run.
        writeTunnel.report();
        writeTunnel.updateRateLimit();
    }
}
