/*
 * Thread pool that calls a memory-based size limiter around every task. Before a worker runs a
 * task, the pool calls the limiter's acquire with the current running-task count and the pool's
 * maximum size. After the task, it calls release with the same pair. An atomic counter tracks
 * tasks between these two hooks, and toString reports that counter beside the limiter's current
 * size.
 */
package com.veldevel.tools.loaddump.common.thread;

import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor;
import com.veldevel.tools.loaddump.utils.MemoryAdaptiveSizeLimiter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据内存使用情况动态调节线程数量
 *
 */
public class MemoryAdaptiveThreadPoolExecutor extends ThreadPoolExecutor {

    private static final Logger log = LoggerFactory.getLogger(MemoryAdaptiveThreadPoolExecutor.class);

    private final MemoryAdaptiveSizeLimiter threadSizeLimit;
    /**
     * Only beforeExecute and afterExecute change this, so it counts tasks currently between those
     * hooks on this pool's workers.
     */
    private final AtomicInteger runningTaskCount = new AtomicInteger(0);

    public MemoryAdaptiveThreadPoolExecutor(
            int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory, JvmMemoryUsageMonitor memoryUsageMonitor) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        // Both constructors build the limiter the same way and differ only in whether a rejection
        // handler is passed to the superclass.
        this.threadSizeLimit = new MemoryAdaptiveSizeLimiter("ThreadExecutor", maximumPoolSize, 1, memoryUsageMonitor);
        this.threadSizeLimit.setMaxSize(1);
    }

    public MemoryAdaptiveThreadPoolExecutor(
            int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory, RejectedExecutionHandler handler, JvmMemoryUsageMonitor memoryUsageMonitor) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        this.threadSizeLimit = new MemoryAdaptiveSizeLimiter("ThreadExecutor", maximumPoolSize, 1, memoryUsageMonitor);
        this.threadSizeLimit.setMaxSize(1);
    }

    @Override
    @SuppressWarnings("all")
    protected void beforeExecute(Thread t, Runnable r) {
        // Acquire sees the count before this task is added. Any exception it throws is discarded,
        // so the task still runs and is still counted.
        try {
            this.threadSizeLimit.acquire(this.runningTaskCount.get(), getMaximumPoolSize());
        } catch (Exception ignore) {
        }
        this.runningTaskCount.incrementAndGet();
    }

    @Override
    @SuppressWarnings("all")
    protected void afterExecute(Runnable r, Throwable t) {
        // Release sees the count with this task still included. The decrement that follows happens
        // even if release throws.
        try {
            this.threadSizeLimit.release(this.runningTaskCount.get(), getMaximumPoolSize());
        } catch (Exception ignore) {
        }
        this.runningTaskCount.decrementAndGet();
    }

    @Override
    public String toString() {
        return "[RUNNING: " + this.runningTaskCount.get() + ", LIMIT: " + this.threadSizeLimit.getCurrentSize() + "]";
    }

}
