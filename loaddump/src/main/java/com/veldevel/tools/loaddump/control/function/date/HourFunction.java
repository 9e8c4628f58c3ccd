/*
 * Parses a datetime string with the configured pattern, or with the default datetime formatter
 * when the pattern is empty, and returns the hour of the day as a string. Null input yields null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class HourFunction extends AbstractBuiltinFunction {

    private final DateTimeFormatter dateFormatter;

    public HourFunction(String datePattern) {
        this.dateFormatter = StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_DATETIME_FORMATTER
                : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.HOUR.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        return hour(LocalDateTime.parse(args[0], this.dateFormatter));
    }

    private String hour(LocalDateTime datetime) {
        // The hour uses the 24-hour clock, from 0 to 23, with no zero padding, so 09:05 gives "9".
        return String.valueOf(datetime.getHour());
    }
}
