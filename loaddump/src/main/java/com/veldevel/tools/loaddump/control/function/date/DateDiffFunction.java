/*
 * Computes the number of days between two date strings given at construction, for the DATE_DIFF
 * name. invoke ignores its own arguments and returns the first date minus the second as text.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class DateDiffFunction extends AbstractBuiltinFunction {

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private final String expr1;
    private final String expr2;


    public DateDiffFunction(String expr1, String expr2) {
        this.expr1 = expr1;
        this.expr2 = expr2;
    }

    @Override
    public String invoke(String... origin) {
        // Null operands give null; blank ones fail the checks just below.
        if (expr1 == null || expr2 == null) {
            return null;
        }

        Preconditions.checkArgument(StringUtils.isNotBlank(expr1), "Invalid expr1 for 'datediff'.");
        Preconditions.checkArgument(StringUtils.isNotBlank(expr2), "Invalid expr2 for 'datediff'.");
        String arg1 = expr1;
        String arg2 = expr2;
        // Text from the first space on is dropped, so a datetime keeps only its date part before
        // yyyy-MM-dd parsing, which throws DateTimeParseException on any other text.
        int idx1 = arg1.indexOf(' ');
        int idx2 = arg2.indexOf(' ');
        arg1 = idx1 > -1 ? arg1.substring(0, idx1) : arg1;
        arg2 = idx2 > -1 ? arg2.substring(0, idx2) : arg2;
        LocalDate ld1 = LocalDate.parse(arg1, DATE_FORMATTER);
        LocalDate ld2 = LocalDate.parse(arg2, DATE_FORMATTER);
        // The count runs from ld2 to ld1, so a first date ten days after the second gives 10, and
        // the reverse gives -10.
        return String.valueOf(ChronoUnit.DAYS.between(ld2, ld1));
    }

    @Override
    public String getName() {
        return SqlFunctions.DATE_DIFF.name();
    }

}
