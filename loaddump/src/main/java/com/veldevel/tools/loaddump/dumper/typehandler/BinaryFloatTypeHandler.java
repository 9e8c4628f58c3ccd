/*
 * Reads a floating-point column as a plain decimal string, or returns null for SQL NULL.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

public class BinaryFloatTypeHandler extends BaseTypeHandler<String> {

    private static final long serialVersionUID = -6264133647934083280L;

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return Optional.ofNullable(rs.getBigDecimal(columnName))
                .map(BigDecimal::toPlainString)
                .orElse(null);
    }

    /**
     * The column is read first as text so that "Infinity", "-Infinity" and "NaN", which BigDecimal
     * cannot hold, pass through unchanged. Any other value is read a second time as a BigDecimal.
     */
    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        String strValue = rs.getString(columnIndex);
        if ("Infinity".equals(strValue) || "-Infinity".equals(strValue) || "NaN".equals(strValue)) {
            return strValue;
        }
        return Optional.ofNullable(rs.getBigDecimal(columnIndex))
                .map(BigDecimal::toPlainString)
                .orElse(null);
    }

}
