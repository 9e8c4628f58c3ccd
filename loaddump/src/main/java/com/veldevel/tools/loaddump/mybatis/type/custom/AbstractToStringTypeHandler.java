package com.veldevel.tools.loaddump.mybatis.type.custom;

import com.veldevel.tools.loaddump.mybatis.type.BaseTypeHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Subclasses must override both getNullableResult overloads, because the ones here only throw.
 */
public abstract class AbstractToStringTypeHandler extends BaseTypeHandler<String> {

    private static final long serialVersionUID = -8156874307834849318L;

    private static final int ONE_MILLIS = 1000;
    private static final int ONE_MICROS = 1000_000;

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        throw new UnsupportedOperationException("Not implement");
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        throw new UnsupportedOperationException("Not implement");
    }

    /**
     * Returns the fraction digits for a nanosecond value, trimming trailing zeros in steps of
     * three. 500_000_000 gives "500", 123_456_000 gives "123456" and 1 gives "000000001". Zero or
     * a negative value gives "".
     */
    public String formatNanoTime(int nanoValue) {
        if (nanoValue < 1) {
            return "";
        }
        if (nanoValue % ONE_MICROS == 0) {
            return prependZeros(3, nanoValue / ONE_MICROS);
        }
        if (nanoValue % ONE_MILLIS == 0) {
            return prependZeros(6, nanoValue / ONE_MILLIS);
        }
        return prependZeros(9, nanoValue);
    }

    /*
     * Convert an integer to decimal representation in fixed-length string format.
     * If the length of the string obtained by the conversion is less than the fixed length,
     * it will be filled with zeros at the front.
     * 
     * @param precision The length of result
     * 
     * @param val Value to be converted
     * 
     */
    public String prependZeros(int precision, int val) {
        // Only the lowest precision digits are kept, so prependZeros(3, 1234) gives "234".
        char[] chars = new char[precision];
        for (int i = chars.length - 1; i >= 0; i--) {
            chars[i] = Character.forDigit(val % 10, 10);
            val /= 10;
        }
        return new String(chars);
    }

}
