/*
 * Turns an integer column into a BigInteger by reading it as a BigDecimal, either by column label
 * or by position.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads through getBigDecimal, so unsigned 64-bit values above Long.MAX_VALUE keep their value.
 */
public class BigIntegerTypeHandler extends BaseTypeHandler<BigInteger> {
    private static final long serialVersionUID = -3457811286093519305L;

    @Override
    public BigInteger getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toBigInteger(rs.getBigDecimal(columnName));
    }

    @Override
    public BigInteger getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toBigInteger(rs.getBigDecimal(columnIndex));
    }

    /**
     * SQL NULL comes back from getBigDecimal as null and stays null. Any fractional part is cut
     * off by toBigInteger, so 12.9 becomes 12.
     */
    private BigInteger toBigInteger(BigDecimal value) {
        return value == null ? null : value.toBigInteger();
    }
}
