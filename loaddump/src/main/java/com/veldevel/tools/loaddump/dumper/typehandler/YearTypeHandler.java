/*
 * Reads a year column as an integer and returns it as text. When preserveZeroDatetime is set,
 * "0000" replaces a null from a NOT NULL column.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Year;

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
        // An isNullable result of 0 means the metadata reports no nulls allowed; without the flag,
        // such a null stays null.
        if (result == null && rs.getMetaData().isNullable(columnIndex) == 0) {
            return preserveZeroDatetime ? DEFAULT_ZERO_YEAR_VALUE : null;
        }
        return result;
    }

    @Override
    public String getResult(ResultSet rs, String columnName) throws SQLException {
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount && !rs.getMetaData().getColumnName(columnIndex).equals(columnName)) {
            columnIndex++;
        }
        return getResult(rs, columnIndex);
    }

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        int year = rs.getInt(columnName);
        // getInt returns 0 for SQL null, so wasNull tells a null apart from a stored 0; a stored 0
        // prints as "0" and 2024 as "2024", since Year.toString gives the plain number.
        return (year == 0 && rs.wasNull()) ? null : Year.of(year).toString();
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        int year = rs.getInt(columnIndex);
        return (year == 0 && rs.wasNull()) ? null : Year.of(year).toString();
    }
}
