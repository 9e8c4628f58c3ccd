/*
 * Parses a datetime string with the configured pattern, or with the default datetime formatter
 * when the pattern is empty, and returns its day of the year as a number string. Null input gives
 * null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DayOfYearFunction extends AbstractBuiltinFunction {

    private final DateTimeFormatter dateFormatter;

    public DayOfYearFunction(String datePattern) {
        this.dateFormatter = StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_DATETIME_FORMATTER
                : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.DAY_OF_YEAR.name();
    }
    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        return dayOfYear(LocalDateTime.parse(args[0], this.dateFormatter));
    }

    private String dayOfYear(LocalDateTime datetime) {
        // The value ranges from 1 to 365, or to 366 in a leap year; in a leap year, the last day
        // of February is day 60.
        return String.valueOf(datetime.toLocalDate().getDayOfYear());
    }
}
