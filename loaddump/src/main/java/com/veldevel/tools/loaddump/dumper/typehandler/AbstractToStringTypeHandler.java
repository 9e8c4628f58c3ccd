/*
 * Base for handlers that render a column as text, with helpers that print a nanosecond count as a
 * fixed-width fraction of a second. Both getNullableResult variants throw, so each subclass must
 * override them.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractToStringTypeHandler extends BaseTypeHandler<String> {

    private static final long serialVersionUID = -8156874307834849318L;
    private static final int ONE_MILLIS = 1000;
    private static final int ONE_MICROS = 1000000;

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        throw new UnsupportedOperationException("Not implement");
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        throw new UnsupportedOperationException("Not implement");
    }

    /**
     * Uses the fewest of 3, 6 or 9 digits that loses nothing. For example, 120000000 gives "120",
     * 123456000 gives "123456" and 5 gives "000000005"; zero or a negative value gives "".
     */
    public String formatNanoTime(int nanoValue) {
        if (nanoValue < 1) {
            return "";
        }
        if (nanoValue % ONE_MICROS == 0) {
            return prependZeros(3, nanoValue / ONE_MICROS);
        } else if (nanoValue % ONE_MILLIS == 0) {
            return prependZeros(6, nanoValue / ONE_MILLIS);
        } else {
            return prependZeros(9, nanoValue);
        }
    }

    /**
     * Fills digits from the right, so prependZeros(3, 5) gives "005"; any digits above precision
     * are dropped.
     */
    public String prependZeros(int precision, int val) {
        char[] chars = new char[precision];
        for (int i = chars.length - 1; i >= 0; i--) {
            chars[i] = Character.forDigit(val % 10, 10);
            val /= 10;
        }
        return new String(chars);
    }

}
