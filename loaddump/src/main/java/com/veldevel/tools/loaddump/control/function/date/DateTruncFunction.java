/*
 * Truncates a date string to the first day of its year or of its month, or leaves it unchanged for
 * DAY, then formats it back with the same formatter that parsed it. The unit and the pattern are
 * fixed at construction, and only the date comes from the first argument; a null argument yields
 * null.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * DATE_TRUNC(unit, date): truncates a date to the start of the given unit (YEAR, MONTH or DAY).
 */
public class DateTruncFunction extends AbstractBuiltinFunction {
    private final String dateUnit;
    private final DateTimeFormatter dateFormatter;

    public DateTruncFunction(String dateTimeUnit, String datePattern) {
        this.dateUnit = dateTimeUnit;
        // An empty pattern falls back to the default date formatter from Constants.
        this.dateFormatter = StringUtils.isEmpty(datePattern) ? Constants.DEFAULT_MYSQL_DATE_FORMATTER
                : DateTimeFormatter.ofPattern(datePattern);
    }

    @Override
    public String getName() {
        return SqlFunctions.DATE_TRUNC.name();
    }

    @Override
    public String invoke(String... args) {
        if (args[0] == null) {
            return null;
        }
        return dateTrunc(LocalDate.parse(args[0], this.dateFormatter));
    }


    private String dateTrunc(LocalDate date) {
        if (date == null) {
            return null;
        }
        // The unit is checked only here, on each call, so an unsupported unit fails on the first
        // non-null value rather than at construction; upper-casing lets "month" match as well.
        String datetimeField = this.dateUnit.toUpperCase();
        int year = date.getYear();
        int month = date.getMonthValue();
        int day = date.getDayOfMonth();
        switch (datetimeField) {
            case "YEAR":
                // Under YEAR both month and day reset to 1, so month 8, day 15 becomes month 1,
                // day 1 of the same year.
                month = 1;
                day = 1;
                break;
            case "MONTH":
                day = 1;
                break;
            case "DAY":
                break;
            default:
                throw new IllegalArgumentException("Invalid datetime unit for `DATE_TRUNC`");
        }
        return LocalDate.of(year, month, day).format(this.dateFormatter);
    }
}
