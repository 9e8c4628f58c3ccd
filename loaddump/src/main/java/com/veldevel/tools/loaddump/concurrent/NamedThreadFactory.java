/*
 * Thread factory naming each thread by a fixed prefix and a per-factory counter, with an optional
 * daemon flag, priority and uncaught-exception handler; ThreadPoolBuilder uses it for both its
 * default and its named pools.
 */
package com.veldevel.tools.loaddump.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link ThreadFactory} with pre-defined thread name prefix
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final boolean daemon;
    private final int priority;
    private final Thread.UncaughtExceptionHandler handler;
    private final AtomicInteger sequence = new AtomicInteger(0);

    public NamedThreadFactory(String prefix) {
        // Non-daemon by default, so threads from it keep the JVM running until their pool is shut
        // down.
        this(prefix, false, Thread.NORM_PRIORITY, null);
    }

    public NamedThreadFactory(String prefix, boolean daemon, int priority, Thread.UncaughtExceptionHandler handler) {
        this.prefix = prefix;
        this.daemon = daemon;
        this.priority = priority;
        this.handler = handler;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setDaemon(daemon);
        thread.setName(prefix + sequence.getAndIncrement());
        thread.setPriority(priority);
        // Without a handler the thread keeps the default uncaught-exception handling.
        if (handler != null) {
            thread.setUncaughtExceptionHandler(handler);
        }
        return thread;
    }
}
