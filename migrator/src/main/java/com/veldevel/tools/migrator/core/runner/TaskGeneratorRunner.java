/*
 * Cuts the job's source table into key-range tasks and passes them to the readers. It first
 * re-sends the stored tasks of an earlier run, then resumes from the generator's partition and key
 * save point. It reads the key space in steps of the generator batch size and closes a task once
 * about a sub-task batch of keys has been gathered, or when a partition's keys run out. Each task
 * is stored before the generator's save point advances to it, so a restart never starts after a
 * task that was not stored.
 */
package com.veldevel.tools.migrator.core.runner;

import com.veldevel.tools.migrator.common.dto.TaskGenerator;
import com.veldevel.tools.migrator.common.element.CursorRange;
import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.core.handler.PartitionReadIterator;
import com.veldevel.tools.migrator.core.handler.keyReadIterator.KeyReadIterator;
import com.veldevel.tools.migrator.core.handler.keyReadIterator.KeyReadIteratorFactory;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cuts the job's source table into tasks. It first hands on the tasks of an earlier run that have
 * not succeeded, then walks the primary key space (each partition in turn when the source is
 * partitioned) from the generator's save point, a generator batch of keys per step, and makes a
 * task of every sub-task batch of keys. Each task is stored, then the generator with the task as
 * its save point, then the task goes to the readers.
 */
public class TaskGeneratorRunner extends AbstractRunner<JobMeta, TaskMeta> {
    private static final Logger log = LoggerFactory.getLogger(TaskGeneratorRunner.class);

    @Override
    protected void runInternal() throws Exception {
        JobMeta jobMeta = readTunnel.getJobMeta();
        TaskGenerator generator = jobMeta.getGenerator();
        // Tasks left from an earlier run go to the readers before any new task is cut.
        for (TaskMeta task : jobMeta.loadTask()) {
            writeTunnel.put(task);
        }
        // An unpartitioned source gets the single partition name "", so the outer loop runs once.
        List<String> partitions = jobMeta.sourceIsPartitionTable() ? jobMeta.getPartitionName()
                : Collections.singletonList("");
        PartitionReadIterator partitionIterator = new PartitionReadIterator(partitions);
        // Skips the partitions that come before the saved partition, so generation resumes in the
        // partition where it stopped.
        if (StringUtils.isNotEmpty(generator.getGeneratorPartitionSavepoint())) {
            while (!partitionIterator.isEnd()
                    && !partitionIterator.getCurrentPartiton().equals(generator.getGeneratorPartitionSavepoint())) {
                partitionIterator.next();
            }
        }
        int generatorBatchSize = jobMeta.getLogicTableConfig().getGeneratorBatchSize();
        KeyReadIterator keyIterator = KeyReadIteratorFactory.getKeyReadIterator(jobMeta);
        keyIterator.setTableMeta(jobMeta.getPrimaryTableMeta());
        keyIterator.setTableName(jobMeta.getSourceTableMeta().getName());
        keyIterator.setDataSourceAdapter(jobMeta.getSourceAdapter());
        keyIterator.setBatchSize(generatorBatchSize);
        keyIterator.setPrintSqlTrace(jobMeta.getNeedPrintSqlTrace());
        keyIterator.setMinKey(PrimaryKey.valuesOf(jobMeta.getJobParameter().getMinPrimaryKey()));
        // The cursor starts at the last generated task's upper key, so new tasks begin after the
        // ranges already handed out.
        keyIterator.setCursorKey(generator.getGeneratorSavePoint());
        for (; !partitionIterator.isEnd(); partitionIterator.next(), keyIterator.reuse()) {
            String partition = partitionIterator.getCurrentPartiton();
            keyIterator.setPartitionName(partition);
            PrimaryKey taskMinKey = null;
            PrimaryKey taskMaxKey = null;
            int keyCount = 0;
            // On a stop request the loop ends, and a half-gathered task is dropped; the save point
            // has not moved past it, so a later run cuts it again.
            while (!keyIterator.isEnd() && !jobMeta.isToStop()) {
                CursorRange range = keyIterator.getNext();
                if (range != null) {
                    taskMinKey = taskMinKey == null ? range.getLowerBound() : taskMinKey;
                    taskMaxKey = range.getUpperBound();
                    // Counts whole generator batches rather than the keys actually read. For
                    // example, with a batch size of 1000 and a sub-task batch size of 5000, a task
                    // spans five ranges.
                    keyCount += generatorBatchSize;
                }
                if (taskMinKey != null && (keyCount >= jobMeta.getSubTaskBatchSize() || keyIterator.isEnd())) {
                    // The task index is the current task count, and the count is raised only after
                    // the task is stored, so indexes run 0, 1, 2 and so on without gaps.
                    TaskMeta task = new TaskMeta(jobMeta, generator.getTaskCount(), taskMinKey, taskMaxKey, partition);
                    jobMeta.storeTaskMeta(task);
                    generator.addTaskCount();
                    generator.setGeneratorSavePoint(taskMaxKey);
                    generator.setGeneratorPartitionSavepoint(partition);
                    jobMeta.storeTaskGenerator();
                    log.info("new task {}", task);
                    writeTunnel.put(task);
                    // Only the lower key needs clearing, because the next range always overwrites
                    // taskMaxKey.
                    taskMinKey = null;
                    keyCount = 0;
                }
            }
        }
        log.info("Job[{}] task generator done, {} tasks", jobMeta.getJobId(), generator.getTaskCount());
    }
}
