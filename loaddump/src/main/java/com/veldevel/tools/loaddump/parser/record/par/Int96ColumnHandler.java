/*
 * Converts an int96 Parquet timestamp into an ISO local date-time read as UTC, keeping nanosecond
 * precision; absent values give null.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.io.api.Binary;

public class Int96ColumnHandler implements ColumnHandler {

    /**
     * Julian day number of the Unix epoch, subtracted to count days from the epoch.
     */
    public static final int JULIAN_EPOCH_OFFSET_DAYS = 2440588;
    public static final long NANOS_PER_DAY = TimeUnit.DAYS.toNanos(1L);

    @Override
    public String getValue(Group group, int colIdx) {
        if (group.getFieldRepetitionCount(colIdx) == 0) {
            return null;
        }
        // int96 : 8 bytes for the timestamp portion, and 4 bytes for the date portion
        Binary int96 = group.getInt96(colIdx, 0);
        NanoTime nt = NanoTime.fromBinary(int96);
        // For Julian day 2440589 and 3600000000000 nanos of day, the result is one day of nanos
        // plus one hour, which is epoch second 90000 with 0 nanos. floorMod keeps the nano part
        // non-negative for days before the epoch.
        long nanos = (nt.getJulianDay() - JULIAN_EPOCH_OFFSET_DAYS) * NANOS_PER_DAY + nt.getTimeOfDayNanos();
        String tsNanos = LocalDateTime.ofEpochSecond(Math.floorDiv(nanos, 1000000000L),
                (int) Math.floorMod(nanos, 1000000000L), ZoneOffset.UTC)
            .toString();
        return tsNanos;
    }

}
