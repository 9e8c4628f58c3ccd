/*
 * Shifts a datetime string by a count of a unit, both fixed at construction, and formats the
 * result with the same formatter used for parsing. That formatter comes from the configured
 * pattern, or is the default datetime formatter when the pattern is empty. Only the first argument
 * is read at call time, and a null argument yields null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * TIMESTAMP_ADD(unit, interval, datetime expr): adds an integer interval of the given unit to a datetime.
 * Supported units: YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND, MILLISECOND.
 */
public class TimestampAddFunction extends AbstractBuiltinFunction {

    private final DateTimeFormatter dateFormatter;
    private final int count;
    private final String dateTimeUnit;

    public TimestampAddFunction(int count, String dateTimeUnit, String datePattern) {
        this.count = count;
        this.dateTimeUnit = dateTimeUnit;
        this.dateFormatter = StringUtils.isEmpty(datePattern) ?
                Constants.DEFAULT_DATETIME_FORMATTER : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.TIMESTAMP_ADD.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        return timestampAdd(LocalDateTime.parse(args[0], this.dateFormatter));
    }

    private String timestampAdd(LocalDateTime datetime) {
        if (datetime == null) {
            return null;
        }
        LocalDateTime ldt;
        // The unit is upper-cased and checked on every call, so "day" works, and an unknown unit
        // fails only when a non-null value arrives.
        String datetimeField = this.dateTimeUnit.toUpperCase();
        switch (datetimeField) {
            case "YEAR":
                ldt = datetime.plusYears(this.count);
                break;
            case "MONTH":
                // Month and year steps clamp the day to the length of the target month, so adding
                // one month to day 31 lands on day 30 of a 30-day month.
                ldt = datetime.plusMonths(this.count);
                break;
            case "WEEK":
                ldt = datetime.plusWeeks(this.count);
                break;
            case "DAY":
                ldt = datetime.plusDays(this.count);
                break;
            case "HOUR":
                ldt = datetime.plusHours(this.count);
                break;
            case "MINUTE":
                ldt = datetime.plusMinutes(this.count);
                break;
            case "SECOND":
                ldt = datetime.plusSeconds(this.count);
                break;
            case "MILLISECOND":
                // Multiplying by a long literal keeps count times one million from overflowing
                // int; a count of 1500 adds 1,500,000,000 nanoseconds, which is 1.5 seconds.
                ldt = datetime.plusNanos(this.count * 1000000L);
                break;
            default:
                throw new IllegalArgumentException("Invalid datetime unit for `TIMESTAMP_ADD`");
        }
        return ldt.format(this.dateFormatter);
    }
}
