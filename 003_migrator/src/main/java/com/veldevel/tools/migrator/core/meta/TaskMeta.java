package com.veldevel.tools.migrator.core.meta;

import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.enums.TaskStatus;
import com.veldevel.tools.migrator.core.data.AbstractData;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One key range of a job's table (optionally within one partition), with the cursor up to which
 * it has been processed; one row of the task table. Its owner is the job.
 */
public class TaskMeta extends AbstractData {
    private final JobMeta jobMeta;
    private long taskIndex;
    private TaskStatus taskStatus;
    private PrimaryKey minPrimaryKey;
    private PrimaryKey maxPrimaryKey;
    private PrimaryKey cursorPrimaryKey;
    private String partitionName;

    /**
     * Restores a task from its stored row; the key columns hold PrimaryKey.toSqlString text.
     */
    public TaskMeta(Map<String, Object> taskRow, JobMeta jobMeta) {
        this.jobMeta = jobMeta;
        this.taskIndex = ((Number) taskRow.get("task_index")).longValue();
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
