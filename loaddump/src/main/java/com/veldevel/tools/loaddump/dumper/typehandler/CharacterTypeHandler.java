/*
 * Maps a character column to a Character that holds only its first char, or to null.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CharacterTypeHandler extends BaseTypeHandler<Character> {
    private static final long serialVersionUID = -852624632136450891L;

    @Override
    public Character getNullableResult(ResultSet rs, String columnName) throws SQLException {
        String columnValue = rs.getString(columnName);
        // Only the first character is kept; an empty string is read as null.
        return columnValue == null || columnValue.isEmpty() ? null : columnValue.charAt(0);
    }

    /**
     * Reads by position with the same rule; for example, "abc" gives 'a'.
     */
    @Override
    public Character getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        String columnValue = rs.getString(columnIndex);
        return columnValue == null || columnValue.isEmpty() ? null : columnValue.charAt(0);
    }

}
