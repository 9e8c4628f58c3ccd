/*
 * Parses a datetime string with the configured pattern, or with the default datetime formatter
 * when the pattern is empty, and returns the minute of the hour as a string. Null input yields
 * null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class MinuteFunction extends AbstractBuiltinFunction {

    private final DateTimeFormatter dateFormatter;

    public MinuteFunction(String datePattern) {
        this.dateFormatter = StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_DATETIME_FORMATTER
                : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.MINUTE.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        return minute(LocalDateTime.parse(args[0], this.dateFormatter));
    }

    private String minute(LocalDateTime datetime) {
        // Values run from 0 to 59 with no zero padding, so minute 05 comes back as "5".
        return String.valueOf(datetime.getMinute());
    }
}
