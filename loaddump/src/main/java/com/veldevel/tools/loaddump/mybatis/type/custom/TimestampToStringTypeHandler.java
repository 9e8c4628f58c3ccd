/*
 * Turns TIMESTAMP column values into text. Each read fetches a Timestamp and converts it to
 * LocalDateTime. A configured pattern formats it directly; otherwise the default timestamp
 * formatter is used and a fraction padded to precision is appended. Within this class the mode
 * flag only affects getResult, which substitutes the zero timestamp literal for a null from a NOT
 * NULL column when both preserving and MySQL mode are on.
 */
package com.veldevel.tools.loaddump.mybatis.type.custom;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * @description: Convert MySQL TIMESTAMP Type values to Strings
 */
public class TimestampToStringTypeHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = -1409710425258750642L;
    private static final String DEFAULT_ZERO_TIMESTAMP_VALUE = "0000-00-00 00:00:00";
    private final boolean mysqlMode;
    private int precision;
    private DateTimeFormatter timestampValueFormatter;
    private boolean preserveZeroDatetime;

    public TimestampToStringTypeHandler(boolean isMySqlMode, String timestampValuePattern, int precision,
            boolean preserveZeroDatetime) {
        this.mysqlMode = isMySqlMode;
        this.precision = precision;
        this.preserveZeroDatetime = preserveZeroDatetime;
        if (StringUtils.isNotBlank(timestampValuePattern)) {
            timestampValueFormatter = DateTimeFormatter.ofPattern(timestampValuePattern);
        }
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return translateTo(rs.getTimestamp(columnIndex));
    }

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return translateTo(rs.getTimestamp(columnName));
    }

    @Override
    public String getResult(ResultSet rs, int columnIndex) throws SQLException {
        String result = getNullableResult(rs, columnIndex);
        if (result == null && rs.getMetaData().isNullable(columnIndex) == ResultSetMetaData.columnNoNulls) {
            // In any other case, including a nullable column, a null value stays null.
            return preserveZeroDatetime && isMysqlMode() ? DEFAULT_ZERO_TIMESTAMP_VALUE : null;
        }
        return result;
    }

    @Override
    public String getResult(ResultSet rs, String columnName) throws SQLException {
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount) {
            // Exact, first-match name lookup. The resolved index is passed to the by-index
            // getResult so the zero-timestamp rule applies.
            if (rs.getMetaData().getColumnName(columnIndex).equals(columnName)) {
                break;
            }
            columnIndex++;
        }
        return getResult(rs, columnIndex);
    }

    private String translateTo(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        LocalDateTime ldt = timestamp.toLocalDateTime();
        return timestampValueFormatter == null ? localTimestampToString(ldt)
                : timestampValueFormatter.format(ldt);
    }

    private String localTimestampToString(LocalDateTime ldt) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(Constants.DEFAULT_TIMESTAMP_FORMATTER.format(ldt));
        // Precision 0 prints whole seconds and drops any fraction the value has.
        if (precision == 0) {
            return sb.toString();
        }
        String nanoStr = super.formatNanoTime(ldt.getNano());
        sb.append('.').append(nanoStr);
        // Trailing zeros fill the fraction to precision. Nano 5000 is a whole number of
        // microseconds, so it gives "000005", and precision 9 prints ".000005000". A longer
        // fraction is not cut.
        for (int i = precision - nanoStr.length(); i > 0; i--) {
            sb.append('0');
        }
        return sb.toString();
    }

    public boolean isMysqlMode() {
        return mysqlMode;
    }
}
