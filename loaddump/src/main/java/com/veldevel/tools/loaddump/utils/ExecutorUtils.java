package com.veldevel.tools.loaddump.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 线程池工具类
 */
public final class ExecutorUtils {

    private ExecutorUtils() {}

    /**
     * Stops taking tasks, waits up to the given time for running ones, then interrupts what is
     * left.
     */
    public static void gracefulShutdown(ExecutorService executor, long timeoutMillis) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // The interrupt status is restored so code further up the stack still sees that this
            // thread was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
