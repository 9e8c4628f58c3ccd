/*
 * Reads a timestamp column and returns a java.util.Date, or null for SQL NULL.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class DateTypeHandler extends BaseTypeHandler<Date> {
    private static final long serialVersionUID = 2176026746893724793L;

    @Override
    public Date getNullableResult ( ResultSet rs, String columnName ) throws SQLException {
        return getDate(rs.getTimestamp(columnName));
    }

    @Override
    public Date getNullableResult ( ResultSet rs, int columnIndex ) throws SQLException {
        return getDate(rs.getTimestamp(columnIndex));
    }

    /**
     * getTime keeps whole milliseconds only. For example, nanos of 123456789 keep .123 and lose
     * the rest.
     */
    private Date getDate ( Timestamp sqlTimestamp ) {
        return sqlTimestamp == null ? null : new Date(sqlTimestamp.getTime());
    }

}
