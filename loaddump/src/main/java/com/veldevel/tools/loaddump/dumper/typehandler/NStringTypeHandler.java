/*
 * Returns the column text as the driver gives it through getNString, by label or by index; under
 * JDBC, SQL NULL comes back as null.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads national character columns (NCHAR, NVARCHAR2) through getNString.
 */
public class NStringTypeHandler extends BaseTypeHandler<String> {
    private static final long serialVersionUID = 3286581930436197461L;

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return rs.getNString(columnName);
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return rs.getNString(columnIndex);
    }
}
