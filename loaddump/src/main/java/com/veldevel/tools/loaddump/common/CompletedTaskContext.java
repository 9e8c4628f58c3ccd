/*
 * Represents a load or dump whose work in one database is already complete. It reports a single
 * successful database-level task detail, full progress, and a header naming the operation and
 * database. Nothing runs, so the thread-pool and shutdown queries return fixed answers and the
 * shutdown hooks do nothing.
 */
package com.veldevel.tools.loaddump.common;

import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.Progress;
import com.veldevel.tools.loaddump.common.model.RuntimeMetrics;
import com.veldevel.tools.loaddump.common.model.Summary;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;

import java.util.Collection;
import java.util.Collections;

public final class CompletedTaskContext extends TaskContext {
    private final TaskDetail taskDetail;
    private final String summaryHeader;

    public CompletedTaskContext(String database, TaskType taskType) {
        taskDetail = new TaskDetail();
        taskDetail.setSchema(database);
        taskDetail.setObject(database);
        taskDetail.setType(ObjectType.DATABASE.getName());
        taskDetail.setTaskType(taskType);
        taskDetail.setState(TaskState.SUCCESS);

        // The header depends only on whether the task type is a load. For a load task type and
        // database "db1" it reads "All Load Tasks In Database [db1] Finished"; any other task type
        // yields "Dump".
        summaryHeader = "All " + (taskType.isLoadOperation() ? "Load" : "Dump") + " Tasks In Database [" + database + "] Finished";
    }

    @Override
    public RuntimeMetrics getRuntimeMetrics() {
        RuntimeMetrics result = new RuntimeMetrics();
        // Only progress is set, so every other metric keeps the RuntimeMetrics defaults.
        result.setProgress(100.0);
        return result;
    }

    @Override
    public Progress getProgress() {
        /**
         * 最大任务数量设置为1，已完成
         */
        return new Progress(1, 0, 100.0);
    }

    @Override
    public Summary getSummary() {
        // The summary carries the same one-element collection that getAllTaskDetails returns.
        return new Summary(summaryHeader,getAllTaskDetails());
    }

    @Override
    public boolean isThreadPoolAlive() {
        return false;
    }

    @Override
    public boolean isAllTasksFinished() {
        return true;
    }

    @Override
    public boolean isAllTasksSuccessed() {
        return true;
    }

    @Override
    public Collection<TaskDetail> getAllTaskDetails() {
        // The list is immutable, so callers cannot add or remove details.
        return Collections.singletonList(taskDetail);
    }

    @Override
    public Collection<TaskDetail> getFailureTaskDetails() {
        return Collections.emptyList();
    }

    /**
     * No executor is held, so there is nothing to stop in this or the next two hooks.
     */
    @Override
    public void shutdown() {
    }

    @Override
    public void shutdownNow() {
    }

    @Override
    public void syncTasksStateFinally() {
    }
}
