/*
 * Reads a BIGINT column as a boxed Long, by column label or by index, so SQL NULL can be told
 * apart from a stored 0.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LongTypeHandler extends BaseTypeHandler<Long> {
    private static final long serialVersionUID = 4186826101432233718L;

    @Override
    public Long getNullableResult(ResultSet rs, String columnName) throws SQLException {
        long result = rs.getLong(columnName);
        // getLong gives 0 for SQL NULL, so wasNull tells the two apart.
        return result == 0 && rs.wasNull() ? null : result;
    }

    @Override
    public Long getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        // The index lookup applies the same zero-then-wasNull check, so a stored 0 returns 0 and
        // only SQL NULL returns null.
        long result = rs.getLong(columnIndex);
        return result == 0 && rs.wasNull() ? null : result;
    }
}
