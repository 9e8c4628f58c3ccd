/*
 * Reads a datetime column as a Timestamp and copies its milliseconds into a plain java.util.Date,
 * so the Timestamp subclass never reaches callers; NULL stays null and getResult adds the NOT NULL
 * check.
 */
package com.veldevel.tools.loaddump.mybatis.type;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * {@link Date} reader for datetime.
 */
public class DateTypeHandler extends BaseTypeHandler<Date> {

    private static final long serialVersionUID = 2176026746893724793L;

    @Override
    public Date getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return getDate(rs.getTimestamp(columnName));
    }

    @Override
    public Date getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return getDate(rs.getTimestamp(columnIndex));
    }

    /**
     * Only millisecond precision survives, because getTime drops the Timestamp nanos below one
     * millisecond.
     */
    private Date getDate(Timestamp sqlTimestamp) {
        return (sqlTimestamp == null) ? null : new Date(sqlTimestamp.getTime());
    }

}
