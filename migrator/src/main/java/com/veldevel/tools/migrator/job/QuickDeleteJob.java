/*
 * Builds the quick-delete pipeline of one job on the job's executor. getReaderTaskCount readers
 * move tasks from taskTunnel into deleteTunnel. getWriterTaskCount deleters consume deleteTunnel.
 * On each timer tick the job reports on deleteTunnel and then updates its rate limit.
 */
package com.veldevel.tools.migrator.job;

import com.veldevel.tools.migrator.core.runner.DeleteDataFromRecordRunner;
import com.veldevel.tools.migrator.core.runner.ReadDataFromTaskRunner;
import com.veldevel.tools.migrator.core.tunnel.DeleteTunnel;

/**
 * Pipeline: task tunnel, readers, deleteTunnel, deleters. The source rows are deleted without a
 * check against the target.
 */
public class QuickDeleteJob extends AbstractJob {
    /**
     * Created in processJobInternal; doTimerTask uses it, so it needs that call to have run first.
     */
    private DeleteTunnel deleteTunnel = null;

    @Override
    void processJobInternal() {
        deleteTunnel = new DeleteTunnel(jobMeta);
        for (int i = 0; i < jobMeta.getReaderTaskCount(); i++) {
            ReadDataFromTaskRunner readDataFromTaskRunner = new ReadDataFromTaskRunner();
            readDataFromTaskRunner.setReadTunnel(taskTunnel);
            readDataFromTaskRunner.setWriteTunnel(deleteTunnel);
            readDataFromTaskRunner.setName("Job-" + jobMeta.getJobId() + "-QuickDeleteReader-" + i);
            // The futures go to childRunners along with those of the deleters.
            childRunners.add(getExecutorService().submit(readDataFromTaskRunner));
        }
        // The deleters are counted by the writer count, which can differ from the number of
        // readers.
        for (int i = 0; i < jobMeta.getWriterTaskCount(); i++) {
            DeleteDataFromRecordRunner deleteDataFromRecordRunner = new DeleteDataFromRecordRunner();
            deleteDataFromRecordRunner.setReadTunnel(deleteTunnel);
            deleteDataFromRecordRunner.setName("Job-" + jobMeta.getJobId() + "-QuickDeleteDeleter-" + i);
            childRunners.add(getExecutorService().submit(deleteDataFromRecordRunner));
        }
    }

    @Override
    void doTimerTask() {
        deleteTunnel.report();
        deleteTunnel.updateRateLimit();
    }
}
