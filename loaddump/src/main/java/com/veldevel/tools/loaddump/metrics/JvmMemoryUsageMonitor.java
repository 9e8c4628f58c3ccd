/*
 * Samples JVM heap usage at a fixed interval on one daemon scheduler thread and keeps the newest
 * snapshot for readers. Each sample reads the Runtime max, total and free memory and clamps them
 * into used, committed and max bytes. Used bytes go into a ring-buffer analyzer, whose
 * least-squares slope becomes growth in bytes per second and in percent of max per minute. start
 * schedules sampling only once, and latestSnapshot takes a synchronous sample when no scheduled
 * one has landed yet. close stops the executor, so a later start on the same instance is rejected
 * by it.
 */
package com.veldevel.tools.loaddump.metrics;

import com.veldevel.tools.loaddump.common.unit.BinarySizeUnit;

import java.io.Closeable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 周期采样监控器。
 */
public class JvmMemoryUsageMonitor implements Closeable {

    /**
     * Single-threaded, so scheduled samples never overlap each other, but latestSnapshot can still
     * sample from caller threads at the same time.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Null until the first sample, scheduled or on demand, has been stored.
     */
    private final AtomicReference<MemorySnapshot> latestSnapshot;
    /**
     * Makes repeated start calls schedule only one sampling task.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final long sampleIntervalMillis;
    /**
     * Shared by scheduled and on-demand samples, which is why its record method is synchronized.
     */
    private final TrendAnalyzer trendAnalyzer;

    public JvmMemoryUsageMonitor(long sampleIntervalMillis, int trendWindowSize) {
        if (sampleIntervalMillis <= 0) {
            throw new IllegalArgumentException("sampleIntervalMillis must be greater than 0");
        }
        // The trend is flagged reliable only once the window is full, so the window must hold at
        // least three points.
        if (trendWindowSize < 3) {
            throw new IllegalArgumentException("trendWindowSize must be at least 3");
        }
        this.sampleIntervalMillis = sampleIntervalMillis;
        this.trendAnalyzer = new TrendAnalyzer(trendWindowSize);
        this.latestSnapshot = new AtomicReference<>();
        // Daemon threads keep the monitor from holding the JVM open when the application exits.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("jvm-memory-monitor"));
    }

    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // An initial delay of 0 takes the first sample at once; at a fixed rate, a slow sample
        // delays the next run instead of overlapping it.
        scheduler.scheduleAtFixedRate(
                this::safeSample,
                0,
                sampleIntervalMillis,
                TimeUnit.MILLISECONDS
        );
    }

    public MemorySnapshot latestSnapshot() {
        MemorySnapshot memorySnapshot = latestSnapshot.get();
        if (memorySnapshot != null) {
            return memorySnapshot;
        }
        // Before any sample exists, samples synchronously on the caller thread, which also adds a
        // point to the trend window.
        return sampleNow();
    }

    @Override
    public void close() {
        scheduler.shutdownNow();
        // Only the flag is reset; the executor stays shut down.
        started.set(false);
    }

    MemorySnapshot sampleNow() {
        MemorySnapshot snapshot = collectSnapshot();
        latestSnapshot.set(snapshot);
        return snapshot;
    }

    /**
     * Exceptions are swallowed because scheduleAtFixedRate cancels all later runs once the task
     * throws.
     */
    private void safeSample() {
        try {
            sampleNow();
        } catch (Exception ignored) {
        }
    }

    private MemorySnapshot collectSnapshot() {
        long now = System.currentTimeMillis();
        HeapUsage heapUsage = sampleRuntimeHeap(Runtime.getRuntime());
        // Arguments evaluate left to right, so the reliable flag reflects the window before this
        // point is recorded. With a window of 3, the third sample's slope already uses 3 points
        // but is still flagged unreliable; from the fourth sample on it is reliable.
        TrendInfo trendInfo = buildTrendInfo(
                trendAnalyzer.isReliable(),
                trendAnalyzer.record(now, heapUsage.usedBytes),
                heapUsage.maxBytes
        );
        return new MemorySnapshot(now, heapUsage.usedBytes, heapUsage.committedBytes, heapUsage.maxBytes,
                trendInfo);
    }

    static HeapUsage sampleRuntimeHeap(Runtime runtime) {
        return sampleRuntimeHeap(runtime.maxMemory(), runtime.totalMemory(), runtime.freeMemory());
    }

    /**
     * Clamps to 0 ≤ used ≤ committed ≤ max. For example, max 1024, total 512 and free 100 give
     * committed 512 and used 412; a total above max is cut down to max.
     */
    static HeapUsage sampleRuntimeHeap(long maxMemory, long totalMemory, long freeMemory) {
        long max = Math.max(0, maxMemory);
        long committed = Math.min(Math.max(0, totalMemory), max);
        long used = Math.max(0, committed - Math.max(0, freeMemory));
        used = Math.min(used, max);
        return new HeapUsage(used, committed, max);
    }

    private TrendInfo buildTrendInfo(boolean reliable, double growthBytesPerSecond, long heapMaxBytes) {
        double growthPercentPerMinute = 0D;
        if (heapMaxBytes > 0) {
            // Converts bytes per second to percent of max per minute. For example, 1,048,576 B/s
            // against a 1 GiB max gives 62,914,560 / 1,073,741,824 × 100 = 5.859375 %/min; with no
            // positive max it stays 0.
            growthPercentPerMinute = growthBytesPerSecond * 60D / heapMaxBytes * 100D;
        }
        return new TrendInfo(reliable, growthBytesPerSecond, growthPercentPerMinute);
    }

    /**
     * @param bytes Byte value
     * @return Formatted by binary unit GB/MB/KB/B
     */
    private static String formatBytes(long bytes) {
        // Negative values, such as a shrinking heap's growth, are formatted as a minus sign plus
        // the unit string of the absolute value.
        if (bytes < 0) {
            return "-" + BinarySizeUnit.B.of(Math.abs(bytes));
        }
        return BinarySizeUnit.B.of(bytes).toString();
    }

    /**
     * @param value Percentage value to be formatted, 23.35 means 23.35%
     * @return Percentage format, keep 2 digits after decimal point, eg: 23.35 %
     */
    private static String formatPercent(double value) {
        // DecimalFormat uses its default half-even rounding and the default locale's decimal
        // separator.
        return new DecimalFormat("0.00").format(value) + " %";
    }

    /**
     * Calculate memory growth per second using linear regression.
     *
     * @param timestampsMillis Timestamp in millis
     * @param heapUsedBytes    Heap memory used in bytes
     * @param validSize        Valid size of arrays
     * @return Heap memory growth per second (Unit: bytes/s)
     */
    static double computeGrowthBytesPerSecond(long[] timestampsMillis, long[] heapUsedBytes, int validSize) {
        // A slope needs at least two points.
        if (validSize < 2) {
            return 0D;
        }

        double xMean = 0D;
        double yMean = 0D;
        for (int i = 0; i < validSize; i++) {
            xMean += timestampsMillis[i];
            yMean += heapUsedBytes[i];
        }
        xMean /= validSize;
        yMean /= validSize;

        // Least-squares slope = Σ(dx·dy) / Σ(dx²). For example, times 0, 1000, 2000 ms with used
        // 100, 200, 300 give 200,000 / 2,000,000 = 0.1 B/ms, which is 100 B/s.
        double numerator = 0D;
        double denominator = 0D;
        for (int i = 0; i < validSize; i++) {
            double x = timestampsMillis[i] - xMean;
            double y = heapUsedBytes[i] - yMean;
            numerator += x * y;
            denominator += x * x;
        }

        // A zero denominator means all timestamps are equal, so no time passed and there is no
        // slope.
        if (denominator <= 0D) {
            return 0D;
        }

        double slopeBytesPerMillisecond = numerator / denominator;
        double slopeBytesPerSecond = slopeBytesPerMillisecond * 1000D;
        // Rounded half-up to two decimal places.
        return BigDecimal.valueOf(slopeBytesPerSecond).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public long getSampleIntervalMillis() {
        return sampleIntervalMillis;
    }

    public TrendAnalyzer getTrendAnalyzer() {
        return trendAnalyzer;
    }

    /**
     * Immutable result of one sample together with the trend computed when it was taken.
     */
    public static class MemorySnapshot {
        private final long timestampMillis;
        private final long heapUsedBytes;
        private final long heapCommittedBytes;
        private final long heapMaxBytes;
        private final TrendInfo heapTrend;

        MemorySnapshot(long timestampMillis, long heapUsedBytes, long heapCommittedBytes, long heapMaxBytes,
                TrendInfo heapTrend) {
            this.heapTrend = heapTrend;
            this.timestampMillis = timestampMillis;
            this.heapUsedBytes = heapUsedBytes;
            this.heapCommittedBytes = heapCommittedBytes;
            this.heapMaxBytes = heapMaxBytes;
        }

        @Override
        public String toString() {
            // Growth is cast to long, which truncates fractional bytes per second toward zero
            // before formatting.
            return "[HEAP_MEM: " + formatBytes(heapUsedBytes) + "/" + formatBytes(heapMaxBytes)
                    + ", GROWTH: " + formatBytes((long) heapTrend.getGrowthBytesPerSecond()) + "/s, "
                    + formatPercent(heapTrend.getGrowthPercentPerMinute()) + "/min]";
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public long getHeapUsedBytes() {
            return heapUsedBytes;
        }

        public long getHeapCommittedBytes() {
            return heapCommittedBytes;
        }

        public long getHeapMaxBytes() {
            return heapMaxBytes;
        }

        public TrendInfo getHeapTrend() {
            return heapTrend;
        }
    }

    public static class TrendInfo {
        private final boolean reliable;
        private final double growthBytesPerSecond;
        private final double growthPercentPerMinute;

        TrendInfo(boolean reliable, double growthBytesPerSecond, double growthPercentPerMinute) {
            this.reliable = reliable;
            this.growthBytesPerSecond = growthBytesPerSecond;
            this.growthPercentPerMinute = growthPercentPerMinute;
        }

        public boolean isReliable() {
            return reliable;
        }

        public double getGrowthBytesPerSecond() {
            return growthBytesPerSecond;
        }

        public double getGrowthPercentPerMinute() {
            return growthPercentPerMinute;
        }
    }

    private static class DaemonThreadFactory implements ThreadFactory {
        private final String threadName;
        /**
         * Numbering starts at 1, so the first thread is named jvm-memory-monitor-1.
         */
        private final AtomicLong index = new AtomicLong(1);

        DaemonThreadFactory(String threadName) {
            this.threadName = threadName;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, threadName + "-" + index.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Fixed-size ring buffer of (timestamp, used bytes) pairs; each record call returns the
     * regression slope over all stored points.
     */
    public static class TrendAnalyzer {
        private final long[] timestampsMillis;
        private final long[] heapUsedBytes;
        /**
         * cursor is the next slot to write; size counts filled slots up to the window length.
         */
        private int cursor = 0;
        private int size = 0;

        TrendAnalyzer(int windowSize) {
            this.timestampsMillis = new long[windowSize];
            this.heapUsedBytes = new long[windowSize];
        }

        public int getWindowSize() {
            return timestampsMillis.length;
        }

        /**
         * @return Whether the trend is reliably calculated based on enough sample points.
         */
        public boolean isReliable() {
            return size == timestampsMillis.length;
        }

        /**
         * Synchronized because the scheduler thread and callers of latestSnapshot can record at
         * the same time.
         */
        synchronized double record(long timestampMillis, long heapUsedBytes) {
            timestampsMillis[cursor] = timestampMillis;
            this.heapUsedBytes[cursor] = heapUsedBytes;
            // Wraps to slot 0 after the last slot, so once the window is full the oldest point is
            // overwritten.
            cursor = (cursor + 1) % timestampsMillis.length;
            if (size < timestampsMillis.length) {
                size++;
            }

            // Copies only the filled slots, oldest first, into fresh arrays for the regression.
            long[] orderedTime = new long[size];
            long[] orderedHeapUsed = new long[size];
            // When full, cursor points at the oldest entry; before that, entries start at 0. With
            // a window of 3 after four records, the slots hold [t4, t2, t3] and cursor is 1, so
            // the order is t2, t3, t4.
            int start = size == timestampsMillis.length ? cursor : 0;
            for (int i = 0; i < size; i++) {
                int index = (start + i) % timestampsMillis.length;
                orderedTime[i] = timestampsMillis[index];
                orderedHeapUsed[i] = this.heapUsedBytes[index];
            }

            return computeGrowthBytesPerSecond(orderedTime, orderedHeapUsed, size);
        }
    }

    /**
     * Plain holder for the clamped values returned by sampleRuntimeHeap.
     */
    static final class HeapUsage {
        final long usedBytes;
        final long committedBytes;
        final long maxBytes;

        HeapUsage(long usedBytes, long committedBytes, long maxBytes) {
            this.usedBytes = usedBytes;
            this.committedBytes = committedBytes;
            this.maxBytes = maxBytes;
        }
    }
}
