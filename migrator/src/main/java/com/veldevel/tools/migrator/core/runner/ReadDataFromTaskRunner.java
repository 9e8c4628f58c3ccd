package com.veldevel.tools.migrator.core.runner;

import com.veldevel.tools.migrator.common.enums.TaskStatus;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.handler.DataReadIterator;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;

/**
 * Reads each task's rows from the source, batch by batch from the task's cursor on, into the
 * write (or check, or delete) tunnel. The last batch of a task is marked finished and the task
 * PRODUCER_FINISHED; a task with no rows left succeeds here.
 */
public class ReadDataFromTaskRunner extends AbstractRunner<TaskMeta, TransRows> {

    @Override
    protected void runInternal() throws Exception {
        TaskMeta task;
        while ((task = next()) != null) {
            JobMeta jobMeta = task.getJobMeta();
            task.setTaskStatus(TaskStatus.RUNNING);
            // Stored as RUNNING before any read, so the stored row shows the task was begun.
            jobMeta.storeTaskMeta(task);
            DataReadIterator iterator = DataReadIterator.buildDataReadIterator(task);
            TransRows rows = iterator.getNext();
            // An empty range yields no batch to reach finishRows, so the task succeeds here.
            if (rows == null) {
                task.setCursorPrimaryKey(task.getMaxPrimaryKey());
                task.setTaskStatus(TaskStatus.SUCCESS);
                jobMeta.storeTaskMeta(task);
            }
            while (rows != null) {
                // Reads one batch ahead so the last batch can be marked finished before it is put.
                TransRows nextRows = iterator.getNext();
                jobMeta.getJobStat().addReadRowCount(rows.getReadRowCount());
                // Counted before the put, so the last stage cannot see zero in flight while this
                // batch waits.
                task.incInFlight();
                if (nextRows == null) {
                    rows.setFinished(true);
                    task.setTaskStatus(TaskStatus.PRODUCER_FINISHED);
                }
                writeTunnel.put(rows);
                rows = nextRows;
            }
        }
    }
}
