/*
 * Reads a numeric column as a BigDecimal and returns its plain-string form, or null for SQL NULL.
 * toPlainString avoids exponent notation, so 1E+3 is written as "1000".
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

public class BigDecimalTypeHandler extends BaseTypeHandler<String> {
    private static final long serialVersionUID = -6264133647934083282L;

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return Optional.ofNullable(rs.getBigDecimal(columnName))
                .map(BigDecimal::toPlainString)
                .orElse(null);
    }

    /**
     * Same conversion as the by-name variant, but keyed by column position.
     */
    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return Optional.ofNullable(rs.getBigDecimal(columnIndex))
                .map(BigDecimal::toPlainString)
                .orElse(null);
    }
}
