package com.veldevel.tools.migrator.common.util;

/**
 * Stopwatch: each click returns the microseconds since the previous click (or since creation) and
 * starts the next lap.
 */
public class TimeClicker {
    private long lastNanos = System.nanoTime();

    public long click() {
        long now = System.nanoTime();
        // Integer division truncates, so 2,999 ns gives 2 µs, and the remainder is not carried
        // into the next lap.
        long elapsedUs = (now - lastNanos) / 1000L;
        lastNanos = now;
        return elapsedUs;
    }
}
