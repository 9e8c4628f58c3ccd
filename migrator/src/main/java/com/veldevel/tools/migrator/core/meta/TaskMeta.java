package com.veldevel.tools.migrator.core.meta;

import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.enums.TaskStatus;
import com.veldevel.tools.migrator.core.data.AbstractData;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One key range of a job's table (optionally within one partition), with the cursor up to which
 * it has been processed; one row of the task table. Its owner is the job.
 */
public class TaskMeta extends AbstractData {
    private final JobMeta jobMeta;
    private long taskIndex;
    /**
     * Volatile because the reader sets PRODUCER_FINISHED without the task's lock, while the last
     * stage reads it under that lock on another thread.
     */
    private volatile TaskStatus taskStatus;
    private PrimaryKey minPrimaryKey;
    private PrimaryKey maxPrimaryKey;
    private PrimaryKey cursorPrimaryKey;
    private String partitionName;
    /**
     * Batches of this task read but not yet through the job's last stage.
     */
    private final AtomicInteger inFlightCount = new AtomicInteger();

    /**
     * A new task over [minPrimaryKey, maxPrimaryKey] (each bound's isIncluded says whether it is
     * part of the range) of one partition ("" for none).
     */
    public TaskMeta(JobMeta jobMeta, long taskIndex, PrimaryKey minPrimaryKey, PrimaryKey maxPrimaryKey,
                    String partitionName) {
        this.jobMeta = jobMeta;
        this.taskIndex = taskIndex;
        // A new task has no cursor until its first batch is finished; toString allows for that
        // null.
        this.taskStatus = TaskStatus.NEW;
        this.minPrimaryKey = minPrimaryKey;
        this.maxPrimaryKey = maxPrimaryKey;
        this.partitionName = partitionName;
    }

    /**
     * Restores a task from its stored row; the key columns hold PrimaryKey.toSqlString text.
     */
    public TaskMeta(Map<String, Object> taskRow, JobMeta jobMeta) {
        this.jobMeta = jobMeta;
        // Read through Number so that any integer column type works.
        this.taskIndex = ((Number) taskRow.get("task_index")).longValue();
        // An unknown status name throws IllegalArgumentException.
        this.taskStatus = TaskStatus.valueOf((String) taskRow.get("task_status"));
        this.minPrimaryKey = PrimaryKey.valuesOf((String) taskRow.get("pk_min"));
        this.maxPrimaryKey = PrimaryKey.valuesOf((String) taskRow.get("pk_max"));
        this.cursorPrimaryKey = PrimaryKey.valuesOf((String) taskRow.get("pk_cursor"));
        this.partitionName = (String) taskRow.get("partition_name");
    }

    @Override
    public AbstractData getOwner() {
        return jobMeta;
    }

    public JobMeta getJobMeta() {
        return jobMeta;
    }

    public long getTaskIndex() {
        return taskIndex;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public PrimaryKey getMinPrimaryKey() {
        return minPrimaryKey;
    }

    public PrimaryKey getMaxPrimaryKey() {
        return maxPrimaryKey;
    }

    public PrimaryKey getCursorPrimaryKey() {
        return cursorPrimaryKey;
    }

    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setCursorPrimaryKey(PrimaryKey cursorPrimaryKey) {
        this.cursorPrimaryKey = cursorPrimaryKey;
    }

    public void incInFlight() {
        // The reader calls this before the batch is put in the tunnel, so the count cannot reach 0
        // while that batch is still queued.
        inFlightCount.incrementAndGet();
    }

    /**
     * @return the batches still in flight after this one
     */
    public int decInFlight() {
        // finishRows calls this under the task's lock; 0 means no batch of the task is left in
        // flight.
        return inFlightCount.decrementAndGet();
    }

    public String getPartitionName() {
        return partitionName;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
                .append("jobId", jobMeta.getJobId())
                .append("taskIndex", taskIndex)
                .append("taskStatus", taskStatus)
                .append("minPrimaryKey", minPrimaryKey == null ? null : minPrimaryKey.toSqlString())
                .append("maxPrimaryKey", maxPrimaryKey == null ? null : maxPrimaryKey.toSqlString())
                .append("cursorPrimaryKey", cursorPrimaryKey == null ? null : cursorPrimaryKey.toSqlString())
                .append("partitionName", partitionName)
                .toString();
    }
}
