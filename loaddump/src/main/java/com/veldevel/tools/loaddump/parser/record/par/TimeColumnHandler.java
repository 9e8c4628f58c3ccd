/*
 * Converts the first value of a time-of-day column into ISO local time text, or null when the
 * column is empty. The unit fixed at construction decides both the stored width and the scale.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeColumnHandler implements ColumnHandler {
    private static final Logger log = LoggerFactory.getLogger(TimeColumnHandler.class);

    /**
     * Decides whether the value is read as an int or a long, and how it is scaled to nanoseconds.
     */
    private final LogicalTypeAnnotation.TimeUnit timeUnit;

    public TimeColumnHandler(LogicalTypeAnnotation.TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public String getValue(Group group, int colIdx) {
        if (group.getFieldRepetitionCount(colIdx) == 0) {
            return null;
        }
        // MILLIS is stored as int32, the other units as int64; a value outside one day makes
        // ofNanoOfDay throw.
        long value = timeUnit == LogicalTypeAnnotation.TimeUnit.MILLIS ? group.getInteger(colIdx, 0)
                : group.getLong(colIdx, 0);
        // This stays null, with a warning logged, if the unit matches no case. Example for MICROS:
        // 1500000 becomes 1500000000 ns, printed as 00:00:01.500.
        String time = null;
        switch (timeUnit) {
            case MILLIS:
                time = LocalTime.ofNanoOfDay(TimeUnit.MILLISECONDS.toNanos(value)).toString();
                break;
            case MICROS:
                time = LocalTime.ofNanoOfDay(TimeUnit.MICROSECONDS.toNanos(value)).toString();
                break;
            case NANOS:
                time = LocalTime.ofNanoOfDay(value).toString();
                break;
            default:
                log.warn("Unexpected time unit for TimestampLogicalTypeAnnotation: {}", timeUnit);
        }
        return time;
    }
}
