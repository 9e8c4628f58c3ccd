/*
 * Thread factory that by default makes daemon threads of normal priority, named by a prefix plus a
 * counter, so pools built with it do not keep the JVM alive on their own.
 */
package com.veldevel.tools.loaddump.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * create a daemon thread
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final String prefix;
    private final boolean daemon;
    private final int priority;
    private final Thread.UncaughtExceptionHandler handler;
    private final AtomicInteger sequence = new AtomicInteger(0);

    public DaemonThreadFactory(String prefix) {
        // The one-argument form gives daemon threads at normal priority with no custom
        // uncaught-exception handler.
        this(prefix, true, Thread.NORM_PRIORITY, null);
    }

    public DaemonThreadFactory(String prefix, boolean daemon, int priority, Thread.UncaughtExceptionHandler handler) {
        this.prefix = prefix;
        this.daemon = daemon;
        this.priority = priority;
        this.handler = handler;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setDaemon(daemon);
        // The atomic counter starts at 0, so concurrent calls with prefix "io-" give io-0, io-1
        // and so on without repeats.
        thread.setName(prefix + sequence.getAndIncrement());
        thread.setPriority(priority);
        if (handler != null) {
            thread.setUncaughtExceptionHandler(handler);
        }
        return thread;
    }
}
