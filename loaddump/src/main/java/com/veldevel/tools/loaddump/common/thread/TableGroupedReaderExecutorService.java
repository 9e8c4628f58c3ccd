/*
 * Runs record file readers one table at a time. Readers passed to execute are grouped by schema
 * and object name and held until totalTaskCount of them have arrived; the groups are then queued
 * and only the head group's readers go to the target. Each reader is wrapped so that finishing
 * calls onComplete, which advances the queue once the whole head group is done. Other runnables go
 * straight to the target.
 */
package com.veldevel.tools.loaddump.common.thread;

import com.veldevel.tools.loaddump.loader.reader.RecordFileReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.NonNull;

import org.jetbrains.annotations.NotNull;

/**
 * 直接读文件模式的线程池
 *
 */
public class TableGroupedReaderExecutorService implements ExecutorService, TableGroupedReaderListener {

    private final Object lock = new Object();
    /**
     * The head is the group that is currently running; it stays queued until all of its readers
     * have completed.
     */
    private final Queue<DirectRecordReaderGroup> tasks;
    private final int totalTaskCount;

    private volatile boolean shutdown = false;

    private final ExecutorService target;
    private final Map<String, DirectRecordReaderGroup> objectName2Readers;

    public TableGroupedReaderExecutorService(@NonNull ExecutorService target, int totalTaskCount) {
        this.target = target;
        this.totalTaskCount = totalTaskCount;
        // There can be no more groups than readers, so this capacity is enough. A totalTaskCount
        // below 1 makes the ArrayBlockingQueue constructor throw IllegalArgumentException.
        this.tasks = new ArrayBlockingQueue<>(this.totalTaskCount);
        this.objectName2Readers = new HashMap<>();
    }

    @Override
    public void execute(@NotNull Runnable command) {
        if (!(command instanceof RecordFileReader)) {
            target.execute(command);
            return;
        }
        RecordFileReader reader = ((RecordFileReader) command);

        String key = reader.getSubFile().getSchemaName() + "." + reader.getSubFile().getObjectName();
        DirectRecordReaderGroup group = objectName2Readers.computeIfAbsent(key, s -> new DirectRecordReaderGroup());
        group.getReaders().add(new TableGroupedReader(reader, this));

        // 未达到预设的任务数，继续收集任务，等待所有任务已提交再最先开始第一组的任务
        if (totalTaskCount > objectName2Readers.values().stream().mapToInt(v -> v.getReaders().size()).sum()) {
            return;
        }

        // Groups are queued in HashMap iteration order, not submission order. Example: with
        // totalTaskCount 3 and readers for s.a, s.a, s.b, the first two calls return at sums 1 and
        // 2. The third call queues both groups and starts the head group.
        objectName2Readers.values().forEach(tasks::offer);

        group = tasks.peek();
        if (group == null) {
            throw new IllegalStateException("Unknown error");
        }
        group.getReaders().forEach(target::execute);
    }

    @Override
    public void shutdown() {
        // This flag only stops onComplete from dispatching further groups; isShutdown reports the
        // target's state instead.
        this.shutdown = true;
        target.shutdown();
    }

    @NotNull
    @Override
    public List<Runnable> shutdownNow() {
        this.shutdown = true;
        return target.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return target.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return target.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, @NotNull TimeUnit unit) throws InterruptedException {
        return target.awaitTermination(timeout, unit);
    }

    @NotNull
    @Override
    public <T> Future<T> submit(@NotNull Callable<T> task) {
        throw new UnsupportedOperationException("Unsupported yet");
    }

    @NotNull
    @Override
    public <T> Future<T> submit(@NotNull Runnable task, T result) {
        throw new UnsupportedOperationException("Unsupported yet");
    }

    @NotNull
    @Override
    public Future<?> submit(@NotNull Runnable task) {
        throw new UnsupportedOperationException("Unsupported yet");
    }

    @NotNull
    @Override
    public <T> List<Future<T>> invokeAll(@NotNull Collection<? extends Callable<T>> tasks) {
        throw new UnsupportedOperationException("Unsupported yet");
    }

    @NotNull
    @Override
    public <T> List<Future<T>> invokeAll(
            @NotNull Collection<? extends Callable<T>> tasks, long timeout, @NotNull TimeUnit unit) {
        throw new UnsupportedOperationException("Unsupported yet");
    }

    @NotNull
    @Override
    public <T> T invokeAny(@NotNull Collection<? extends Callable<T>> tasks) {
        throw new UnsupportedOperationException("Unsupported yet");
    }

    @Override
    public <T> T invokeAny(@NotNull Collection<? extends Callable<T>> tasks, long timeout, @NotNull TimeUnit unit) {
        throw new UnsupportedOperationException("Unsupported yet");
    }

    @Override
    public void onComplete() {
        if (shutdown) {
            return;
        }
        // onComplete runs on the target's worker threads, so counting and dispatch are serialized
        // here.
        synchronized (lock) {
            DirectRecordReaderGroup group = tasks.peek();
            if (group == null) {
                return;
            }
            // Example: in a group of 2 readers, the first completion raises the count to 1 and
            // returns. The second raises it to 2 and falls through to start the next group.
            if (group.getReaders().size() > group.getCompleteCount().incrementAndGet()) {
                return;
            }
            tasks.remove();
            group = tasks.peek();
            if (group == null) {
                return;
            }
            group.getReaders().forEach(target::execute);
        }
    }

    /**
     * Holds one table's readers and how many of them have finished; readers are added only in
     * execute.
     */
    @Getter
    private static class DirectRecordReaderGroup {

        private final AtomicInteger completeCount = new AtomicInteger(0);
        private final List<TableGroupedReader> readers = new ArrayList<>();

    }

}
