/*
 * Defines what a load or dump task manager must expose: metrics, progress, summary, task details
 * and shutdown. It also gives subclasses two helpers for stopping an ExecutorService.
 * shutdownInternal tries a graceful shutdown without waiting for termination. If that throws, it
 * falls back once to shutdownNow.
 */
package com.veldevel.tools.loaddump.common;

import com.veldevel.tools.loaddump.common.model.Progress;
import com.veldevel.tools.loaddump.common.model.RuntimeMetrics;
import com.veldevel.tools.loaddump.common.model.Summary;
import com.veldevel.tools.loaddump.common.model.TaskDetail;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 导入导出的的任务管理器
 */
public abstract class TaskContext {
    private static final Logger log = LoggerFactory.getLogger(TaskContext.class);

    public abstract RuntimeMetrics getRuntimeMetrics();

    public abstract Progress getProgress();

    public abstract Summary getSummary();

    public abstract boolean isThreadPoolAlive();

    public abstract boolean isAllTasksFinished();

    public abstract boolean isAllTasksSuccessed();

    public abstract Collection<TaskDetail> getAllTaskDetails();

    public abstract Collection<TaskDetail> getFailureTaskDetails();

    public abstract void shutdown() throws Exception;

    public abstract void shutdownNow() throws Exception;

    protected boolean isAlive(ExecutorService executorService) {
        // A null executor counts as not alive, so shutdownInternal does nothing for it.
        return executorService != null && !executorService.isShutdown() && !executorService.isTerminated();
    }

    protected void shutdownInternal(boolean immediately, ExecutorService executor) {
        if (isAlive(executor)) {
            try {
                if (immediately) {
                    executor.shutdownNow();
                } else {
                    executor.shutdown();
                    // A zero timeout returns at once, so a graceful shutdown never blocks the
                    // caller while running tasks drain.
                    executor.awaitTermination(0, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                log.warn("Shutdown {} immediately failed", immediately ? " " : " not ");
                if (!immediately) {
                    // The recursive call is immediate, and an immediate failure is only logged, so
                    // the recursion goes at most one level deep.
                    shutdownInternal(true, executor);
                }
            }
        }
    }

    public abstract void syncTasksStateFinally();
}
