/*
 * Collects ThreadPoolExecutor settings through chained setters that each store one value and
 * return the same builder; build then hands the stored values to the executor constructor, with
 * unset fields keeping their defaults.
 */
package com.veldevel.tools.loaddump.common.thread;

import com.veldevel.tools.loaddump.common.constants.Constants;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolBuilder {
    private int corePoolSize = Constants.DEFAULT_IO_THREADS;
    /**
     * Copied once at construction, so a later larger setCorePoolSize without setMaximumPoolSize
     * makes build throw IllegalArgumentException.
     */
    private int maximumPoolSize = corePoolSize;
    private long keepAliveTime = 0L;
    private TimeUnit unit = TimeUnit.SECONDS;
    /**
     * Threads beyond the core count start only when this bounded queue is full; with maximum equal
     * to core, further submissions are then rejected.
     */
    private BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(1024);
    private ThreadFactory threadFactory = new NamedThreadFactory("default-pool-");

    public ThreadPoolBuilder setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
        return this;
    }

    public ThreadPoolBuilder setMaximumPoolSize(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
        return this;
    }

    public ThreadPoolBuilder setKeepAliveTime(long keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
        return this;
    }

    public ThreadPoolBuilder setTimeUnit(TimeUnit unit) {
        this.unit = unit;
        return this;
    }

    /**
     * A capacity below one makes ArrayBlockingQueue throw IllegalArgumentException.
     */
    public ThreadPoolBuilder setQueueSize(int capacity) {
        this.workQueue = new ArrayBlockingQueue<>(capacity);
        return this;
    }

    public ThreadPoolBuilder setThreadPrefixName(String threadPrefixName) {
        this.threadFactory = new NamedThreadFactory(threadPrefixName);
        return this;
    }

    public ThreadPoolExecutor build() {
        return new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                threadFactory);
    }
}
