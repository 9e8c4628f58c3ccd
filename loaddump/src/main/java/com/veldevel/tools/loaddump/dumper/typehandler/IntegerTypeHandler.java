/*
 * Reads an integer column as a boxed Integer, by column label or by index, giving null rather than
 * 0 when the column is SQL NULL.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;

public class IntegerTypeHandler extends BaseTypeHandler<Integer> {
    private static final long serialVersionUID = -2211236478529574315L;

    @Override
    public Integer getNullableResult(ResultSet rs, String columnName) throws SQLException {
        int result = rs.getInt(columnName);
        // The zero check comes first, so wasNull is consulted only for 0; a stored 0 stays 0, and
        // SQL NULL becomes null.
        return result == 0 && rs.wasNull() ? null : result;
    }

    @Override
    public Integer getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        int result = rs.getInt(columnIndex);
        return result == 0 && rs.wasNull() ? null : result;
    }
}
