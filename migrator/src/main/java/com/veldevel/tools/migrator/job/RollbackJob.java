/*
 * Runs a rollback with the same reader and writer pipeline as a migration, except that it first
 * sets the job's insert action to INSERT_IGNORE. Readers feed writeTunnel from taskTunnel and
 * writers consume it. Each timer pass reports writeTunnel and updates its rate limit.
 */
package com.veldevel.tools.migrator.job;

import com.veldevel.tools.migrator.common.enums.MigrationInsertAction;
import com.veldevel.tools.migrator.core.runner.ReadDataFromTaskRunner;
import com.veldevel.tools.migrator.core.runner.WriteDataFromRecordRunner;
import com.veldevel.tools.migrator.core.tunnel.WriteTunnel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RollbackJob extends AbstractJob {
    private static final Logger log =
            LoggerFactory.getLogger(com.veldevel.tools.migrator.job.RollbackJob.class);

    private WriteTunnel writeTunnel = null;

    @Override
    void processJobInternal() {
        log.info("Rollback job set MigrationInsertAction INSERT_IGNORE");
        // The insert action is changed in place on the job's logic table config, before the write
        // tunnel or any runner is created.
        jobMeta.getLogicTableConfig().setMigrationInsertAction(MigrationInsertAction.INSERT_IGNORE);

        writeTunnel = new WriteTunnel(jobMeta);

        for (int i = 0; i < jobMeta.getReaderTaskCount(); i++) {
            ReadDataFromTaskRunner readDataFromTaskRunner = new ReadDataFromTaskRunner();
            readDataFromTaskRunner.setReadTunnel(taskTunnel);
            readDataFromTaskRunner.setWriteTunnel(writeTunnel);
            readDataFromTaskRunner.setName("Job-" + jobMeta.getJobId() + "-RollbackReader-" + i);
            childRunners.add(getExecutorService().submit(readDataFromTaskRunner));
        }
        for (int i = 0; i < jobMeta.getWriterTaskCount(); i++) {
            WriteDataFromRecordRunner writeDataFromRecordRunner =
                    new WriteDataFromRecordRunner();
            // Writer runners get only a read tunnel; writeTunnel is their last stage.
            writeDataFromRecordRunner.setReadTunnel(writeTunnel);
            writeDataFromRecordRunner.setName("Job-" + jobMeta.getJobId() + "-RollbackWriter-" + i);
            childRunners.add(getExecutorService().submit(writeDataFromRecordRunner));
        }
    }

    @Override
    void doTimerTask() {
        // writeTunnel is null until processJobInternal runs, so this relies on processJob calling
        // that first.
        writeTunnel.report();
        writeTunnel.updateRateLimit();
    }
}
