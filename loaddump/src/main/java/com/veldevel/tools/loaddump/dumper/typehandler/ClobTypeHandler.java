/*
 * Both lookups, by column label and by index, pass the Clob from the result set to toString
 * inherited from AbstractClobTypeHandler, which decides how null and the text are handled.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads CLOB and NCLOB columns whole into a string.
 */
public class ClobTypeHandler extends AbstractClobTypeHandler<String> {
    private static final long serialVersionUID = -5729152738465120378L;

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toString(rs.getClob(columnName));
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toString(rs.getClob(columnIndex));
    }
}
