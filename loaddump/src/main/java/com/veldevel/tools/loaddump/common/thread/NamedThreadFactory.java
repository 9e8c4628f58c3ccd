/*
 * Creates threads named by a fixed prefix plus a per-factory counter, and applies the configured
 * daemon flag, priority and optional uncaught-exception handler to each one.
 */
package com.veldevel.tools.loaddump.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 创建 {@link java.lang.Thread} 的线程工厂
 *
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final boolean daemon;
    private final int priority;
    private final Thread.UncaughtExceptionHandler handler;
    /**
     * Starts at 0 and is atomic, so concurrent newThread calls get distinct suffixes; prefix
     * "reader-" yields reader-0, reader-1 and so on.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);

    /**
     * Defaults to a non-daemon thread at normal priority with no handler, which leaves the
     * thread's default uncaught-exception handling in place.
     */
    public NamedThreadFactory(String prefix) {
        this(prefix, false, Thread.NORM_PRIORITY, null);
    }

    public NamedThreadFactory(String prefix, boolean daemon, int priority,
            Thread.UncaughtExceptionHandler handler) {
        this.prefix = prefix;
        this.daemon = daemon;
        this.priority = priority;
        this.handler = handler;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setDaemon(this.daemon);
        thread.setName(this.prefix + this.sequence.getAndIncrement());
        thread.setPriority(this.priority);
        if (this.handler != null) {
            thread.setUncaughtExceptionHandler(this.handler);
        }
        return thread;
    }

}
