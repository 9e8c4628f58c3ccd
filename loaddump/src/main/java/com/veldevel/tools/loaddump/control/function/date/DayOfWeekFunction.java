/*
 * Parses a datetime string with the configured pattern, or with the default datetime formatter
 * when the pattern is empty, and returns its weekday as the DayOfWeek constant name, such as
 * MONDAY, rather than a number. Null input gives null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DayOfWeekFunction extends AbstractBuiltinFunction {

    private final DateTimeFormatter dateFormatter;

    public DayOfWeekFunction(String datePattern) {
        this.dateFormatter =
                StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_DATETIME_FORMATTER
                        : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.DAY_OF_WEEK.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        return dayOfWeek(LocalDateTime.parse(args[0], this.dateFormatter));
    }

    private String dayOfWeek(LocalDateTime datetime) {
        // String.valueOf on the enum yields its constant name, so the output is one of seven
        // upper-case English names, whatever the locale.
        return String.valueOf(datetime.toLocalDate().getDayOfWeek());
    }
}
