/*
 * Converts the first value of a timestamp column into ISO local date-time text in UTC, or null
 * when the column is empty, scaling by the unit fixed at construction.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampColumnHandler implements ColumnHandler {
    private static final Logger log = LoggerFactory.getLogger(TimestampColumnHandler.class);

    private final LogicalTypeAnnotation.TimeUnit timeUnit;

    public TimestampColumnHandler(LogicalTypeAnnotation.TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public String getValue(Group group, int colIdx) {
        if (group.getFieldRepetitionCount(colIdx) == 0) {
            return null;
        }
        String timestamp = null;
        // Every unit is stored as a long. Example for MICROS: 1500000 gives 1 s and a remainder of
        // 500000, which times 1000 is 500000000 ns, printed as 1970-01-01T00:00:01.500.
        long value = group.getLong(colIdx, 0);
        // floor division keeps the nano part non-negative for instants before 1970
        switch (timeUnit) {
            case MILLIS:
                // The int cast comes before the multiply; the remainder is at most 999, so
                // 999000000 still fits in an int.
                timestamp =
                        LocalDateTime.ofEpochSecond(Math.floorDiv(value, 1000L),
                                (int) Math.floorMod(value, 1000L) * 1000000, ZoneOffset.UTC)
                                .toString();
                break;
            case MICROS:
                timestamp =
                        LocalDateTime.ofEpochSecond(Math.floorDiv(value, 1000000L),
                                (int) (Math.floorMod(value, 1000000L) * 1000), ZoneOffset.UTC)
                                .toString();
                break;
            case NANOS:
                timestamp = LocalDateTime.ofEpochSecond(Math.floorDiv(value, 1000000000L),
                        (int) Math.floorMod(value, 1000000000L), ZoneOffset.UTC)
                        .toString();
                break;
            // With an unmatched unit the result stays null after the warning.
            default:
                log.warn("Unexpected time unit for TimestampLogicalTypeAnnotation: {}", timeUnit);
        }
        return timestamp;
    }
}
