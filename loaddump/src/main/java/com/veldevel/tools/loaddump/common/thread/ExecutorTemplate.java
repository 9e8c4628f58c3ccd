package com.veldevel.tools.loaddump.common.thread;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

/**
 * Runs a batch of tasks on its own pool and collects their results: submit the tasks, then
 * {@link #waitForResult()} returns the results in submission order and shuts the pool down.
 *
 * @param <T> result type of the tasks
 */
public class ExecutorTemplate<T> {

    /**
     * Pool size of templates built without a thread count; the commands set it from --thread.
     */
    private static volatile int defaultPoolSize = Constants.DEFAULT_IO_THREADS;

    private final ThreadPoolExecutor executor;
    private final List<Future<T>> futures = new ArrayList<>();

    public ExecutorTemplate(String threadPrefix) {
        // The default size is read at construction, so a later setPoolSize does not resize
        // existing templates.
        this(threadPrefix, defaultPoolSize);
    }

    public ExecutorTemplate(String threadPrefix, int threads) {
        // With core equal to max and an unbounded queue, the pool never grows past threads. Extra
        // tasks wait in the queue instead of being rejected.
        this(new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory(threadPrefix)));
    }

    /**
     * The pool runs fewer tasks at once while the JVM is short of memory.
     */
    public ExecutorTemplate(String threadPrefix, int threads, JvmMemoryUsageMonitor memoryUsageMonitor) {
        this(new MemoryAdaptiveThreadPoolExecutor(threads, threads, 0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new NamedThreadFactory(threadPrefix), memoryUsageMonitor));
    }

    public ExecutorTemplate(@NonNull ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * The field is volatile, so a size set on one thread is seen by templates built on other
     * threads.
     */
    public static void setPoolSize(int poolSize) {
        defaultPoolSize = poolSize;
    }

    /**
     * This is synchronized with the drain in waitForResult, so a submit and the copy-and-clear
     * cannot interleave on the list.
     */
    public synchronized void submit(@NonNull Callable<T> task) {
        futures.add(executor.submit(task));
    }

    /**
     * A task without a result; its place in the result list holds null.
     */
    public void submit(@NonNull Runnable task) {
        submit(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Waits for every task and returns their results in submission order. The first failed task
     * (in that order) stops the others and its exception is thrown, a checked one wrapped in a
     * RuntimeException. The pool is shut down either way.
     */
    public List<T> waitForResult() {
        List<Future<T>> submitted;
        synchronized (this) {
            // Futures are drained under the lock, and get() runs without holding it. Tasks
            // submitted after this point are not waited on, and they reach a pool that is about to
            // shut down.
            submitted = new ArrayList<>(futures);
            futures.clear();
        }
        List<T> results = new ArrayList<>(submitted.size());
        // failed starts true, so any throw, including an Error, ends with shutdownNow.
        boolean failed = true;
        try {
            for (Future<T> future : submitted) {
                results.add(future.get());
            }
            failed = false;
            return results;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                // Unchecked causes are rethrown unwrapped, keeping their original type for
                // callers.
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } finally {
            if (failed) {
                executor.shutdownNow();
            } else {
                executor.shutdown();
            }
        }
    }

    /**
     * Stops the pool at once, interrupting tasks still running.
     */
    public void destroyExecutor() {
        executor.shutdownNow();
    }
}
