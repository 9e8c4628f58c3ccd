/*
 * Parses a datetime string with the configured pattern, or with the default datetime formatter
 * when the pattern is empty, and returns the year as a decimal string. Null input yields null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class YearFunction extends AbstractBuiltinFunction {

    private final DateTimeFormatter dateFormatter;

    public YearFunction(String datePattern) {
        this.dateFormatter = StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_DATETIME_FORMATTER
                : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.YEAR.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        // Parse errors are not caught, so a value that does not match the pattern throws
        // DateTimeParseException to the caller.
        return year(LocalDateTime.parse(args[0], this.dateFormatter));
    }

    private String year(LocalDateTime datetime) {
        return String.valueOf(datetime.toLocalDate().getYear());
    }
}
