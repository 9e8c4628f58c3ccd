/*
 * Parses a datetime string with the configured pattern, or with the default datetime formatter
 * when the pattern is empty, and returns an ISO week-of-year number plus one as a string. Null
 * input yields null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;

public class WeekFunction extends AbstractBuiltinFunction{

    private final DateTimeFormatter dateFormatter;

    public WeekFunction(String datePattern) {
        this.dateFormatter = StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_DATETIME_FORMATTER
                : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.WEEK.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        return week(LocalDateTime.parse(args[0], this.dateFormatter));
    }

    private String week(LocalDateTime datetime) {
        // ISO weeks start on Monday, and week 0 holds the days before the first week that has at
        // least four days in the year; the added one shifts the result to run from 1 to 54.
        return String.valueOf(datetime.toLocalDate().get(WeekFields.ISO.weekOfYear()) + 1);
    }
}
