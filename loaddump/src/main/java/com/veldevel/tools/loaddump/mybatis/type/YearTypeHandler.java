/*
 * Reads a year column as an int and renders it as a String. Unlike the base class, a null from a
 * NOT NULL column does not throw: it becomes "0000" when preserveZeroDatetime is set, and null
 * otherwise.
 */
package com.veldevel.tools.loaddump.mybatis.type;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Year;

/**
 * {@link String} reader for year.
 */
public class YearTypeHandler extends BaseTypeHandler<String> {

    private static final long serialVersionUID = 7864539688456760792L;
    private static final String DEFAULT_ZERO_YEAR_VALUE = "0000";
    private final boolean preserveZeroDatetime;

    public YearTypeHandler(boolean preserveZeroDatetime) {
        this.preserveZeroDatetime = preserveZeroDatetime;
    }

    @Override
    public String getResult(ResultSet rs, int columnIndex) throws SQLException {
        String result = getNullableResult(rs, columnIndex);
        if (result == null && rs.getMetaData().isNullable(columnIndex) == ResultSetMetaData.columnNoNulls) {
            return preserveZeroDatetime ? DEFAULT_ZERO_YEAR_VALUE : null;
        }
        return result;
    }

    @Override
    public String getResult(ResultSet rs, String columnName) throws SQLException {
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount) {
            // Matching uses getColumnName with exact, case-sensitive equality, unlike the base
            // class's case-insensitive label lookup; with no match the index ends at columnCount +
            // 1.
            String columnName0 = rs.getMetaData().getColumnName(columnIndex);
            if (columnName0.equals(columnName)) {
                break;
            }
            columnIndex++;
        }
        return getResult(rs, columnIndex);
    }

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        int year = rs.getInt(columnName);
        // getInt returns 0 for SQL NULL, so wasNull is checked only when the value is 0; a stored
        // non-NULL 0 gives Year.of(0), rendered "0", while 2024 gives "2024".
        return (year == 0 && rs.wasNull()) ? null : Year.of(year).toString();
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        int year = rs.getInt(columnIndex);
        return (year == 0 && rs.wasNull()) ? null : Year.of(year).toString();
    }

}
