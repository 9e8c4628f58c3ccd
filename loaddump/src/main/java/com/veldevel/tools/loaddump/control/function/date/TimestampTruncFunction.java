/*
 * Parses the first argument as a date-time, zeroes every field below the chosen unit, and formats
 * the result back. The constructor fixes the unit and formatter; invoke does the parse, the
 * truncation and the formatting in one pass. A null first argument gives null. Input the pattern
 * cannot parse throws DateTimeParseException. An unknown unit throws IllegalArgumentException on
 * every non-null call.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * TIMESTAMP_TRUNC(datetime, unit): truncates a date-time to the start of the given unit (YEAR, MONTH, DAY, HOUR,
 * MINUTE or SECOND). The same pattern parses the input and formats the result.
 */
public class TimestampTruncFunction extends AbstractBuiltinFunction {

    private final String timestampUnit;
    private final DateTimeFormatter timestampFormatter;

    public TimestampTruncFunction(String timestampUnit, String timestampPattern) {
        this.timestampUnit = timestampUnit;
        // LocalDateTime.parse needs both a date and a time, so a pattern given here must carry
        // time fields as well as date fields.
        this.timestampFormatter = StringUtils.isEmpty(timestampPattern) ? Constants.DEFAULT_DATETIME_FORMATTER
                : DateTimeFormatter.ofPattern(timestampPattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.TIMESTAMP_TRUNC.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        LocalDateTime datetime = LocalDateTime.parse(args[0], this.timestampFormatter);
        switch (this.timestampUnit.toUpperCase()) {
            case "YEAR":
                // truncatedTo accepts no unit larger than DAYS, so YEAR first moves to day 1 of
                // the year and then drops the time, e.g. 14:35:10 on day 200 becomes 00:00:00 on
                // day 1.
                datetime = datetime.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS);
                break;
            case "MONTH":
                // Same two steps as YEAR, with day 1 of the month: truncatedTo cannot truncate to
                // MONTHS itself.
                datetime = datetime.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
                break;
            case "DAY":
                datetime = datetime.truncatedTo(ChronoUnit.DAYS);
                break;
            case "HOUR":
                datetime = datetime.truncatedTo(ChronoUnit.HOURS);
                break;
            case "MINUTE":
                datetime = datetime.truncatedTo(ChronoUnit.MINUTES);
                break;
            case "SECOND":
                datetime = datetime.truncatedTo(ChronoUnit.SECONDS);
                break;
            default:
                throw new IllegalArgumentException("Invalid datetime unit for `TIMESTAMP_TRUNC`");
        }
        // Formatting with the parsing pattern means a field the pattern omits never appears in the
        // output, whatever the truncation did to it.
        return datetime.format(this.timestampFormatter);
    }
}
