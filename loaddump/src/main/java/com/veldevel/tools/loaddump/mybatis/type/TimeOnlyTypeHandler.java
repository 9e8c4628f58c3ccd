/*
 * Reads a time column as java.sql.Time and returns a plain java.util.Date with the same epoch
 * milliseconds, so no Time subclass reaches callers; a NULL column gives null and getResult adds
 * the NOT NULL check.
 */
package com.veldevel.tools.loaddump.mybatis.type;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Date;

/**
 * {@link Date} reader for time.
 */
public class TimeOnlyTypeHandler extends BaseTypeHandler<Date> {

    private static final long serialVersionUID = 5197414830253113684L;

    @Override
    public Date getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return getDate(rs.getTime(columnName));
    }

    @Override
    public Date getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return getDate(rs.getTime(columnIndex));
    }

    private Date getDate(Time sqlTime) {
        if (sqlTime == null) {
            return null;
        }

        return new Date(sqlTime.getTime());
    }

}
