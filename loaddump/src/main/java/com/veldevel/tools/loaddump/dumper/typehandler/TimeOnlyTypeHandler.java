/*
 * Reads a SQL TIME column and returns a java.util.Date with the same epoch milliseconds, or null
 * for SQL NULL.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Date;

public class TimeOnlyTypeHandler extends BaseTypeHandler<Date> {
    private static final long serialVersionUID = 5197414830253113684L;

    @Override
    public Date getNullableResult ( ResultSet rs, String columnName ) throws SQLException {
        return getDate(rs.getTime(columnName));
    }

    @Override
    public Date getNullableResult ( ResultSet rs, int columnIndex ) throws SQLException {
        return getDate(rs.getTime(columnIndex));

    }

    /**
     * Only the type changes; the instant from getTime is copied unchanged into the new Date.
     */
    private Date getDate ( Time sqlTime ) {
        if (sqlTime == null) {
            return null;
        }
        return new Date(sqlTime.getTime());
    }

}
