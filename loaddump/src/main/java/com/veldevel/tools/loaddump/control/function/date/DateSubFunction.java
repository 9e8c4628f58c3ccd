/*
 * Holds a date, an integer amount and a unit under the DATE_SUB name; invoke reads only the date
 * and ignores its own arguments.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

public class DateSubFunction extends AbstractBuiltinFunction {

    private final String date;
    private final int value;
    private final String unit;

    public DateSubFunction(String date, int value, String unit) {
        this.date = date;
        this.value = value;
        this.unit = unit;
    }

    @Override
    public String invoke(String... origin) {
        // A null date yields null, whereas a blank one fails the check below with an
        // IllegalArgumentException whose message includes the date.
        if (this.date == null) {
            return null;
        }

        Preconditions.checkArgument(!StringUtils.isBlank(date), "Invalid date: '%s'", date);
        return null;
    }

    @Override
    public String getName() {
        return SqlFunctions.DATE_SUB.name();
    }

}
