/*
 * Turns a timestamp column into text and, on load, can rewrite a datetime string before binding
 * it. Reads go through translateTo, which uses the configured pattern if one was given; otherwise
 * it uses the default formatter plus a fraction padded to precision. getResult replaces the base
 * NOT NULL check, so a null in a NOT NULL column yields the zero datetime or null instead of
 * throwing. setObject reparses strings with dateFormat only in MySQL mode and only when a default
 * value is set.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 映射类型为 DATETIME <br/>
 * <ul>
 *     <li> 精度为 0 时不输出小数秒部分</li>
 * </ul>
 */
public class DateTimeToStringTypeHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = 4655946322100446176L;
    private static final String DEFAULT_ZERO_DATETIME_VALUE = "0000-00-00 00:00:00";

    // 值为 0000-00-00 00:00:00 的日期如何处理
    private boolean preserveZeroDatetime;

    /**
     * Together with defaultDateValue, decides whether setObject reparses incoming strings.
     */
    private boolean isMySqlMode ;

    // 精度
    private int precision;
    /**
     * Null when the pattern is blank or absent; translateTo then falls back to
     * localDatetimeToString.
     */
    private DateTimeFormatter dateTimeValueFormatter;

    // 当时间格式不合法时使用的默认时间 (仅Mysql)
    private String defaultDateValue;

    // 时间格式
    private String dateFormat;

    public DateTimeToStringTypeHandler(
            String datetimeValuePattern, int precision,
            boolean preserveZeroDatetime, boolean isMySqlMode,
            String defaultDateValue, String dateFormat) {
        this.precision = precision;
        this.preserveZeroDatetime = preserveZeroDatetime;
        if (StringUtils.isNotBlank(datetimeValuePattern)) {
            this.dateTimeValueFormatter = DateTimeFormatter.ofPattern(datetimeValuePattern);
        }
        this.isMySqlMode = isMySqlMode;
        this.defaultDateValue = defaultDateValue;
        this.dateFormat = dateFormat;
    }

    /**
     * Leaves every field at its default: precision 0, no pattern and no zero datetime. Reads
     * therefore print no fraction, and setObject always defers to the superclass.
     */
    public DateTimeToStringTypeHandler() {}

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
            return preserveZeroDatetime ? DEFAULT_ZERO_DATETIME_VALUE : null;
        }
        return result;
    }

    /**
     * Matches by column name, case-sensitively, where the base class matches labels and ignores
     * case. With no match, the index passed on is columnCount + 1.
     */
    @Override
    public String getResult(ResultSet rs, String columnName) throws SQLException {
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount) {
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
        return dateTimeValueFormatter == null
                ? localDatetimeToString(ldt)
                : dateTimeValueFormatter.format(ldt);
    }

    private String localDatetimeToString(LocalDateTime ldt) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(Constants.DEFAULT_DATETIME_FORMATTER.format(ldt));
        if (precision == 0) {
            return sb.toString();
        }

        // With precision 6 and 120000000 nanos, this appends ".120" and then three zeros, giving
        // ".120000". Zero nanos give "", so the fraction is all zeros. A fraction longer than
        // precision is kept whole, because the loop only pads.
        String nanoStr = super.formatNanoTime(ldt.getNano());
        sb.append('.').append(nanoStr);
        for (int i = precision - nanoStr.length(); i > 0; i--) {
            sb.append('0');
        }
        return sb.toString();
    }

    @Override
    public int setObject(Object value, int beginIndex, PreparedStatement psStmt) throws Exception {
        // The cast runs before the try, so a non-String value throws instead of falling back. If
        // parsing with dateFormat fails, defaultDateValue is bound; a parsed value is bound as
        // text in yyyy-MM-dd HH:mm:ss.SSS form.
        if (defaultDateValue != null && value != null && isMySqlMode) {
            String origin = ((String) value).trim();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String parsedValue;
            try {
                parsedValue = format.format(DateUtils.parseDate(origin, new String[] {dateFormat}));
            } catch (Exception e) {
                parsedValue = defaultDateValue;
            }
            psStmt.setObject(beginIndex, parsedValue);
            return beginIndex + 1;
        }
        return super.setObject(value, beginIndex, psStmt);
    }

}
