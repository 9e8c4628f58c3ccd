/*
 * Implements the SQL TRUNC function on numeric text, cutting each value down to a digit position
 * that is fixed when the function is constructed, not passed per call.
 */
package com.veldevel.tools.loaddump.control.function.number;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TruncFunction extends AbstractBuiltinFunction {

    private final int decimal;

    public TruncFunction(int decimal) {
        this.decimal = decimal;
    }

    @Override
    public String getName() {
        return SqlFunctions.TRUNC.name();
    }

    @Override
    public String invoke(String... varargs) {
        // Absent or blank input gives null rather than an error, and text that BigDecimal cannot
        // parse becomes an IllegalArgumentException.
        if (null == varargs || varargs.length == 0 || StringUtils.isBlank(varargs[0])) {
            return null;
        }
        try {
            BigDecimal number = new BigDecimal(varargs[0]);
            return trunc(number, decimal);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A non-negative count keeps that many fraction digits, e.g. 3.14159 with 2 gives 3.14, and
     * toPlainString keeps the result out of exponent notation.
     */
    private String trunc(BigDecimal number, int decimal) {
        if (decimal >= 0) {
            number = number.setScale(decimal, RoundingMode.DOWN);
            return number.toPlainString();
        } else {
            // A negative count zeroes digits left of the point using only the integer part: 1234.5
            // with -2 gives 1234 / 100.0 = 12.34, cut to 12, then 1200.
            double factor = Math.pow(10, -decimal);
            // truncate toward zero, as in the non-negative branch
            long truncated = (long) (number.longValue() / factor);
            return String.valueOf((long) (truncated * factor));
        }
    }
}
