/*
 * Reads a SQL DATE column and returns it as a java.util.Date with the same epoch milliseconds, or
 * null for SQL NULL.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class DateOnlyTypeHandler extends BaseTypeHandler<Date> {
    private static final long serialVersionUID = 1122968433638831488L;

    @Override
    public Date getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return getDate(rs.getDate(columnName));
    }

    @Override
    public Date getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return getDate(rs.getDate(columnIndex));
    }

    /**
     * Has package access. Copying getTime keeps the instant while returning a plain
     * java.util.Date.
     */
    Date getDate(java.sql.Date sqlDate) {
        return sqlDate == null ? null : new Date(sqlDate.getTime());
    }

}
