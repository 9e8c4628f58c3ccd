/*
 * Fluent builder for a ThreadPoolExecutor: each setter overwrites a default and returns the
 * builder, and build() passes the current values to the executor constructor. Defaults are a
 * fixed-size pool of Constants.DEFAULT_IO_THREADS threads, a bounded queue of 1024 tasks, and
 * non-daemon threads named default-pool-N.
 */
package com.veldevel.tools.loaddump.concurrent;

import com.veldevel.tools.loaddump.common.constants.Constants;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolBuilder {
    private int corePoolSize = Constants.DEFAULT_IO_THREADS;
    /**
     * Copied from corePoolSize when the builder is created, so setCorePoolSize alone leaves it
     * unchanged; a core size above this value makes build() throw IllegalArgumentException.
     */
    private int maximumPoolSize = corePoolSize;
    private long keepAliveTime = 0L;
    private TimeUnit unit = TimeUnit.SECONDS;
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

    public ThreadPoolBuilder setQueueSize(int capacity) {
        // The queue is bounded; once it is full and maximumPoolSize threads are busy, the
        // executor's default abort policy rejects new tasks.
        this.workQueue = new ArrayBlockingQueue<>(capacity);
        return this;
    }

    public ThreadPoolBuilder setThreadPrefixName(String threadPrefixName) {
        this.threadFactory = new NamedThreadFactory(threadPrefixName);
        return this;
    }

    public ThreadPoolExecutor build() {
        return new ThreadPoolExecutor(this.corePoolSize, this.maximumPoolSize,
            this.keepAliveTime, this.unit, this.workQueue, this.threadFactory);
    }
}
