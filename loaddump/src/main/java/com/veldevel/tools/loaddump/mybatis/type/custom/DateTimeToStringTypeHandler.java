/*
 * Turns DATETIME column values into text. Each read fetches a Timestamp and converts it to
 * LocalDateTime, then formats it with the configured pattern. Without a pattern it uses the
 * default formatter plus a fraction sized by precision. The getResult overrides add a
 * zero-datetime rule for NOT NULL columns, and the by-name override routes through the by-index
 * one.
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
 * @description: Convert MySQL DATETIME Type values to Strings
 */

public class DateTimeToStringTypeHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = 4655946322100446176L;
    private static final String DEFAULT_ZERO_DATETIME_VALUE = "0000-00-00 00:00:00";
    private int precision;
    private DateTimeFormatter dateTimeValueFormatter;
    private boolean preserveZeroDatetime;

    /**
     * Leaves precision at 0, no pattern and zero datetimes not preserved, so values print without
     * a fraction.
     */
    public DateTimeToStringTypeHandler() {}

    public DateTimeToStringTypeHandler(String datetimeValuePattern, int precision,
            boolean preserveZeroDatetime) {
        this.precision = precision;
        this.preserveZeroDatetime = preserveZeroDatetime;
        if (StringUtils.isNotBlank(datetimeValuePattern)) {
            dateTimeValueFormatter = DateTimeFormatter.ofPattern(datetimeValuePattern);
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
        // A null from a column the metadata declares NOT NULL becomes the zero datetime literal if
        // preserving is on. A nullable column's null stays null.
        if (result == null && rs.getMetaData().isNullable(columnIndex) == ResultSetMetaData.columnNoNulls) {
            return preserveZeroDatetime ? DEFAULT_ZERO_DATETIME_VALUE : null;
        }
        return result;
    }

    @Override
    public String getResult(ResultSet rs, String columnName) throws SQLException {
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount) {
            // Names are compared exactly and the first matching column wins. The index found goes
            // to the by-index getResult so the zero-datetime rule applies.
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
        return dateTimeValueFormatter == null ? localDatetimeToString(ldt)
                : dateTimeValueFormatter.format(ldt);
    }

    private String localDatetimeToString(LocalDateTime ldt) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(Constants.DEFAULT_DATETIME_FORMATTER.format(ldt));
        if (precision == 0) {
            return sb.toString();
        }
        String nanoStr = super.formatNanoTime(ldt.getNano());
        sb.append('.').append(nanoStr);
        // Pads the fraction with trailing zeros up to precision. For nano 120000000,
        // formatNanoTime gives "120", and precision 6 turns it into ".120000". Nano 0 gives "", so
        // precision 3 yields ".000". A fraction longer than precision is kept whole.
        for (int i = precision - nanoStr.length(); i > 0; i--) {
            sb.append('0');
        }
        return sb.toString();
    }

}
