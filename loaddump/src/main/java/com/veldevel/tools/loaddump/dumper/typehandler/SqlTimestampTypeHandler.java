/*
 * Reads a timestamp column and returns its Timestamp.toString text, or null for SQL NULL.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SqlTimestampTypeHandler extends BaseTypeHandler<String> {
    private static final long serialVersionUID = 3032581392699748147L;

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        Timestamp result = rs.getTimestamp(columnName);
        if (result == null) {
            return null;
        }
        // 纳秒为 0 时去掉 Timestamp.toString() 末尾的 ".0"
        String resString = result.toString();
        return result.getNanos() == 0 ? result.toString().substring(0, resString.length() - 2) : result.toString();
    }

    /**
     * Nonzero nanos keep Timestamp's own fraction, which drops trailing zeros, so 120000000 nanos
     * print as ".12". With zero nanos, the last two characters are cut, so a string ending ":00.0"
     * ends ":00".
     */
    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        Timestamp result = rs.getTimestamp(columnIndex);
        if (result == null) {
            return null;
        }
        String resString = result.toString();
        return result.getNanos() == 0 ? result.toString().substring(0, resString.length() - 2) : result.toString();
    }

}
