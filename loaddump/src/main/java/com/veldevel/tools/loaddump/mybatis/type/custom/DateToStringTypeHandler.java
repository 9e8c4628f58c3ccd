/*
 * Turns DATE column values into text, in one of two modes fixed at construction. In MySQL mode the
 * value is read with getDate and formatted as a LocalDate. Otherwise it is read with getTimestamp
 * and formatted as a LocalDateTime. A configured pattern overrides the mode's default formatter,
 * and getResult substitutes the zero date literal for nulls from NOT NULL columns in MySQL mode.
 */
package com.veldevel.tools.loaddump.mybatis.type.custom;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

/**
 * @description: Convert MySQL DATE Type values to Strings
 */

public class DateToStringTypeHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = -8700043915957152795L;
    private static final String DEFAULT_ZERO_DATE_VALUE = "0000-00-00";
    private final boolean mysqlMode;
    private DateTimeFormatter dateValueFormatter;
    private boolean preserveZeroDatetime;

    public DateToStringTypeHandler(boolean isMySqlMode) {
        // No pattern, and zero dates are not preserved.
        this(null, isMySqlMode, false);
    }

    public DateToStringTypeHandler(String dateValuePattern, boolean isMySqlMode, boolean preserveZeroDatetime) {
        this.mysqlMode = isMySqlMode;
        this.preserveZeroDatetime = preserveZeroDatetime;
        if (StringUtils.isNotBlank(dateValuePattern)) {
            dateValueFormatter = DateTimeFormatter.ofPattern(dateValuePattern);
        }
    }

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return mysqlMode ? translateTo(rs.getDate(columnName))
                : translateTo(rs.getTimestamp(columnName));
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return mysqlMode ? translateTo(rs.getDate(columnIndex))
                : translateTo(rs.getTimestamp(columnIndex));
    }

    @Override
    public String getResult(ResultSet rs, int columnIndex) throws SQLException {
        String result = getNullableResult(rs, columnIndex);
        if (result == null && rs.getMetaData().isNullable(columnIndex) == ResultSetMetaData.columnNoNulls) {
            // The zero date literal needs both preserveZeroDatetime and MySQL mode. In the other
            // mode such a null stays null.
            return preserveZeroDatetime && isMysqlMode() ? DEFAULT_ZERO_DATE_VALUE : null;
        }
        return result;
    }

    @Override
    public String getResult(ResultSet rs, String columnName) throws SQLException {
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount) {
            // Exact name match, and the first hit wins. Resolving to an index lets the by-index
            // zero-date rule apply.
            if (rs.getMetaData().getColumnName(columnIndex).equals(columnName)) {
                break;
            }
            columnIndex++;
        }
        return getResult(rs, columnIndex);
    }

    private String translateTo(Object obj) {
        if (obj == null) {
            return null;
        }
        // The cast follows the mode, matching the getter chosen in getNullableResult. A custom
        // pattern in MySQL mode may use date fields only, since formatting a LocalDate with time
        // fields throws.
        TemporalAccessor temporal = mysqlMode ? ((Date) obj).toLocalDate()
                : ((Timestamp) obj).toLocalDateTime();
        if (dateValueFormatter != null) {
            return dateValueFormatter.format(temporal);
        }
        return mysqlMode
                ? Constants.DEFAULT_MYSQL_DATE_FORMATTER.format(temporal)
                : Constants.DEFAULT_ORACLE_DATE_FORMATTER.format(temporal);
    }

    public boolean isMysqlMode() {
        return mysqlMode;
    }
}
