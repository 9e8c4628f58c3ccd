/*
 * Reads a floating-point column as a boxed Double, by column label or by index, returning null
 * instead of 0.0 for SQL NULL.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DoubleTypeHandler extends BaseTypeHandler<Double> {
    private static final long serialVersionUID = 6829573408237164125L;

    @Override
    public Double getNullableResult(ResultSet rs, String columnName) throws SQLException {
        double result = rs.getDouble(columnName);
        // wasNull is asked only when the value is 0, since getDouble gives 0 for SQL NULL; a
        // stored 0.0 still returns 0.0.
        return result == 0 && rs.wasNull() ? null : result;
    }

    @Override
    public Double getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        double result = rs.getDouble(columnIndex);
        return result == 0 && rs.wasNull() ? null : result;
    }
}
