/*
 * Keeps the running counters of one job in atomic longs, so that several threads can add to them
 * without locks, and turns three of them into per-second averages on request. Threads add data
 * size, written and read rows, unmatched rows, elapsed seconds, put and take counts and wait sums.
 * buildReportData divides the size, written-row and read-row totals by the elapsed seconds and
 * stores the results. The getAvg methods return those results until the next call, and 0 before
 * the first one.
 */
package com.veldevel.tools.migrator.core.stat;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Counters of one job run, updated by its reader/writer threads; the per-second averages are
 * taken from the totals and the elapsed seconds when buildReportData runs.
 */
public class JobStat {
    /**
     * Each counter is an AtomicLong because the add methods are called from several threads at
     * once. Each counter is read on its own, so one report can mix values taken at slightly
     * different moments.
     */
    private final AtomicLong dataSize = new AtomicLong(0);
    private final AtomicLong rowCount = new AtomicLong(0);
    private final AtomicLong readRowCount = new AtomicLong(0);
    private final AtomicLong totalRowCount = new AtomicLong(0);
    private final AtomicLong unMatchedRowCount = new AtomicLong(0);
    /**
     * Whole seconds summed by addElapsedTime; this is the divisor of every average.
     */
    private final AtomicLong elapsedTimeS = new AtomicLong(0);

    /**
     * Raised by one on each incPutTimes or incTakeTimes call. toString leaves these two out, so
     * they are read only through their getters.
     */
    private final AtomicLong putTimes = new AtomicLong(0);
    private final AtomicLong takeTimes = new AtomicLong(0);
    private final AtomicLong putWaitTimeUs = new AtomicLong(0);
    private final AtomicLong takeWaitTimeUs = new AtomicLong(0);
    /**
     * These four sums are added to as given and have no getters; toString is the only place their
     * values appear.
     */
    private final AtomicLong putRowLimitWaitTimeUs = new AtomicLong(0);
    private final AtomicLong putSizeLimitWaitTimeUs = new AtomicLong(0);
    private final AtomicLong taskRowLimitWaitTimeUs = new AtomicLong(0);
    private final AtomicLong taskSizeLimitWaitTimeUs = new AtomicLong(0);

    /**
     * Written only by buildReportData and read by other threads. volatile makes each new value
     * visible to those threads.
     */
    private volatile long avgDataSize = 0L;
    private volatile long avgRowCount = 0L;
    private volatile long avgReadRowCount = 0L;

    /**
     * Takes the per-second averages of data size, written rows and read rows over the elapsed
     * time.
     */
    public void buildReportData() {
        // Clamped to at least 1, so a report taken before any time has elapsed divides by 1
        // instead of throwing ArithmeticException. The division is integral: 1000 rows over 4 s
        // gives 250, and 10 rows over 4 s gives 2.
        long seconds = Math.max(1L, elapsedTimeS.get());
        avgDataSize = dataSize.get() / seconds;
        avgRowCount = rowCount.get() / seconds;
        avgReadRowCount = readRowCount.get() / seconds;
    }

    public long getDataSize() {
        return dataSize.get();
    }

    /**
     * The Long argument is unboxed, so a null throws NullPointerException. set replaces the
     * running total, unlike addDataSize, which adds to it.
     */
    public void setDataSize(Long dataSize) {
        this.dataSize.set(dataSize);
    }

    public long getRowCount() {
        return rowCount.get();
    }

    public void setRowCount(Long rowCount) {
        this.rowCount.set(rowCount);
    }

    public void addDataSize(long size) {
        dataSize.addAndGet(size);
    }

    public void addRowCount(long count) {
        rowCount.addAndGet(count);
    }

    public void addReadRowCount(long count) {
        readRowCount.addAndGet(count);
    }

    public long getReadRowCount() {
        return readRowCount.get();
    }

    public long getTotalRowCount() {
        return totalRowCount.get();
    }

    public void setTotalRowCount(long totalRowCount) {
        this.totalRowCount.set(totalRowCount);
    }

    public long getUnMatchedRowCount() {
        return unMatchedRowCount.get();
    }

    public void addUnMatchedRowCount(long count) {
        unMatchedRowCount.addAndGet(count);
    }

    public void addElapsedTime(long seconds) {
        elapsedTimeS.addAndGet(seconds);
    }

    public long getAvgDataSize() {
        return avgDataSize;
    }

    public long getAvgRowCount() {
        return avgRowCount;
    }

    public long getAvgReadRowCount() {
        return avgReadRowCount;
    }

    public long getPutTimes() {
        return putTimes.get();
    }

    public long getTakeTimes() {
        return takeTimes.get();
    }

    public void incPutTimes() {
        putTimes.incrementAndGet();
    }

    public void incTakeTimes() {
        takeTimes.incrementAndGet();
    }

    public long getPutWaitTimeUs() {
        return putWaitTimeUs.get();
    }

    public long getTakeWaitTimeUs() {
        return takeWaitTimeUs.get();
    }

    public void addPutWaitTimeUs(long us) {
        putWaitTimeUs.addAndGet(us);
    }

    public void addTakeWaitTimeUs(long us) {
        takeWaitTimeUs.addAndGet(us);
    }

    public void addPutRowLimitWaitTimeUs(long us) {
        putRowLimitWaitTimeUs.addAndGet(us);
    }

    public void addPutSizeLimitWaitTimeUs(long us) {
        putSizeLimitWaitTimeUs.addAndGet(us);
    }

    public void addTaskRowLimitWaitTimeUs(long us) {
        taskRowLimitWaitTimeUs.addAndGet(us);
    }

    public void addTaskSizeLimitWaitTimeUs(long us) {
        taskSizeLimitWaitTimeUs.addAndGet(us);
    }

    @Override
    public String toString() {
        // The AtomicLongs are appended as objects, and their toString prints the current value.
        // SIMPLE_STYLE prints only the values, separated by commas, without field names.
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
                .append("dataSize", dataSize)
                .append("rowCount", rowCount)
                .append("readRowCount", readRowCount)
                .append("totalRowCount", totalRowCount)
                .append("unMatchedRowCount", unMatchedRowCount)
                .append("elapsedTimeS", elapsedTimeS)
                .append("putWaitTimeUs", putWaitTimeUs)
                .append("takeWaitTimeUs", takeWaitTimeUs)
                .append("putRowLimitWaitTimeUs", putRowLimitWaitTimeUs)
                .append("putSizeLimitWaitTimeUs", putSizeLimitWaitTimeUs)
                .append("taskRowLimitWaitTimeUs", taskRowLimitWaitTimeUs)
                .append("taskSizeLimitWaitTimeUs", taskSizeLimitWaitTimeUs)
                .toString();
    }
}
