/*
 * Extracts the day of the month, from 1 to 31, from a datetime string and returns it as a decimal
 * string. The string is parsed with the configured pattern, or with the default datetime formatter
 * when the pattern is empty, and a null argument gives null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DayOfMonthFunction extends AbstractBuiltinFunction {

    private final DateTimeFormatter dateFormatter;

    public DayOfMonthFunction(String datePattern) {
        this.dateFormatter = StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_DATETIME_FORMATTER
                : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.DAY_OF_MONTH.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        // The pattern must resolve a time as well as a date, because LocalDateTime.parse throws
        // DateTimeParseException for a value that has date fields only.
        return dayOfMonth(LocalDateTime.parse(args[0], this.dateFormatter));
    }

    private String dayOfMonth(LocalDateTime datetime) {
        return String.valueOf(datetime.toLocalDate().getDayOfMonth());
    }
}
