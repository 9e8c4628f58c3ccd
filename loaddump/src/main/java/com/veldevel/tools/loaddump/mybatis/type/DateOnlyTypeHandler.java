/*
 * Reads a SQL DATE column and returns a plain java.util.Date holding the same epoch milliseconds,
 * so callers get a java.util.Date instance rather than the java.sql.Date subclass; a NULL column
 * stays null, and getResult then applies the NOT NULL check.
 */
package com.veldevel.tools.loaddump.mybatis.type;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * {@link Date} reader for date.
 */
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

    Date getDate(java.sql.Date sqlDate) {
        return (sqlDate == null) ? null : new Date(sqlDate.getTime());
    }

}
