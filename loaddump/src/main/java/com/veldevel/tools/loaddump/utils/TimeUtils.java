package com.veldevel.tools.loaddump.utils;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * 时间工具类
 */
public final class TimeUtils {

    private TimeUtils() {}

    /**
     * Sleeps without a checked exception; an interrupt ends the sleep early and is kept as the
     * thread's interrupt flag.
     */
    public static void sleep(TimeUnit unit, long duration) {
        try {
            // A zero or negative duration returns at once.
            unit.sleep(duration);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return e.g. "00:01:02.345" for 62345
     */
    public static String formatMilliseconds(long millis) {
        // Hours are not wrapped into days, so 90000000 ms gives "25:00:00.000".
        return DurationFormatUtils.formatDurationHMS(millis);
    }
}
