/*
 * Shifts a date string by a fixed count of one calendar unit and returns it in the same pattern.
 * The constructor fixes the count, the unit and the formatter. invoke parses the first argument
 * with that formatter, and dateAdd applies the unit, which is checked only when a value arrives. A
 * null first argument gives null, and an unparseable one throws from LocalDate.parse.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class DateAddFunction extends AbstractBuiltinFunction {

    private final int count;
    private final String dateUnit;
    private final DateTimeFormatter dateFormatter;

    public DateAddFunction(int count, String dateTimeUnit, String datePattern) {
        this.count = count;
        this.dateUnit = dateTimeUnit;
        // An empty pattern falls back to the shared default. The one formatter both parses the
        // input and formats the output, so the result keeps the input's shape.
        this.dateFormatter = StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_MYSQL_DATE_FORMATTER
                : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.DATE_ADD.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        return dateAdd(LocalDate.parse(args[0], this.dateFormatter));
    }

    private String dateAdd(LocalDate datetime) {
        if (datetime == null)
            return null;
        // Units match case-insensitively, so "day" works like "DAY". A negative count moves
        // backwards. Month and year steps clamp to the last valid day, e.g. the 31st plus one
        // MONTH into a 30-day month gives the 30th.
        String datetimeField = this.dateUnit.toUpperCase();
        switch (datetimeField) {
            case "YEAR":
                return datetime.plusYears(this.count).format(this.dateFormatter);
            case "MONTH":
                return datetime.plusMonths(this.count).format(this.dateFormatter);
            case "WEEK":
                return datetime.plusWeeks(this.count).format(this.dateFormatter);
            case "DAY":
                return datetime.plusDays(this.count).format(this.dateFormatter);
            default:
                // An unknown unit is not rejected by the constructor; it fails on every invoke
                // that reaches this switch.
                throw new IllegalArgumentException("Invalid date unit for `DATE_ADD`");
        }
    }
}
