package com.veldevel.tools.loaddump.mybatis.type;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * {@link Character} reader for char and varchar.
 */
public class CharacterTypeHandler extends BaseTypeHandler<Character> {

    private static final long serialVersionUID = -852624632136450891L;

    @Override
    public Character getNullableResult(ResultSet rs, String columnName) throws SQLException {
        String columnValue = rs.getString(columnName);
        // Only the first character is kept, e.g. "abc" gives 'a'. An empty string gives null.
        return (columnValue == null || columnValue.isEmpty()) ? null : columnValue.charAt(0);
    }

    @Override
    public Character getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        String columnValue = rs.getString(columnIndex);
        return (columnValue == null || columnValue.isEmpty()) ? null : columnValue.charAt(0);
    }
}
