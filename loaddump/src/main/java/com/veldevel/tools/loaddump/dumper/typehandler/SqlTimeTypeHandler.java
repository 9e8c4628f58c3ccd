/*
 * Reads a time-of-day column as java.sql.Time, by label or by index, with no conversion of its
 * own; SQL NULL comes back as null.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;

public class SqlTimeTypeHandler extends BaseTypeHandler<Time> {
    private static final long serialVersionUID = 1548237746218940463L;

    @Override
    public Time getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return rs.getTime(columnName);
    }

    @Override
    public Time getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return rs.getTime(columnIndex);
    }
}
