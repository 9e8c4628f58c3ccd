/*
 * Parses a datetime string with the configured pattern, or with the default datetime formatter
 * when the pattern is empty, and returns the month as a name rather than a number. Null input
 * yields null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class MonthFunction extends AbstractBuiltinFunction {

    private final DateTimeFormatter dateFormatter;

    public MonthFunction(String datePattern) {
        this.dateFormatter = StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_DATETIME_FORMATTER
                : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.MONTH.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        return month(LocalDateTime.parse(args[0], this.dateFormatter));
    }

    private String month(LocalDateTime datetime) {
        // getMonth returns the Month enum, whose string form is its constant name, so month 3
        // gives "MARCH" rather than "3".
        return String.valueOf(datetime.toLocalDate().getMonth());
    }
}
