/*
 * Turns a date column into text, with behaviour split by isMySqlMode. In MySQL mode the column is
 * read as a SQL DATE and formatted as a LocalDate. Otherwise it is read as a Timestamp and
 * formatted as a LocalDateTime, using the configured pattern or the matching default formatter.
 * getResult replaces the base NOT NULL check, and setObject can reparse incoming strings before
 * binding them.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import org.apache.commons.lang3.time.DateUtils;

public class DateToStringTypeHandler extends AbstractToStringTypeHandler {
    private static final long serialVersionUID = -8700043915957152795L;
    private static final String DEFAULT_ZERO_DATE_VALUE = "0000-00-00";

    /**
     * Fixed at construction; translateTo's casts rely on getNullableResult having read the type
     * this flag selects.
     */
    private final boolean isMySqlMode;
    // 值为 0000-00-00 的日期如何处理
    private boolean preserveZeroDatetime;
    private DateTimeFormatter dateValueFormatter;

    // 当时间格式不合法时使用的默认时间 (仅Mysql)
    private String defaultDateValue;

    // 时间格式
    private String dateFormat;

    /**
     * Leaves defaultDateValue null, so setObject always defers to the superclass;
     * preserveZeroDatetime is false.
     */
    public DateToStringTypeHandler(boolean isMySqlMode) {
        this(null, isMySqlMode, false, null, null);
    }

    public DateToStringTypeHandler(String dateValuePattern, boolean isMySqlMode,
            boolean preserveZeroDatetime, String defaultDateValue, String dateFormat) {
        this.isMySqlMode = isMySqlMode;
        this.preserveZeroDatetime = preserveZeroDatetime;
        if (StringUtils.isNotBlank(dateValuePattern)) {
            this.dateValueFormatter = DateTimeFormatter.ofPattern(dateValuePattern);
        }
        this.defaultDateValue = defaultDateValue;
        this.dateFormat = dateFormat;
    }

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return isMySqlMode
                ? translateTo(rs.getDate(columnName))
                : translateTo(rs.getTimestamp(columnName));
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return isMySqlMode
                ? translateTo(rs.getDate(columnIndex))
                : translateTo(rs.getTimestamp(columnIndex));
    }

    /**
     * A null from a NOT NULL column yields the zero date only when preserveZeroDatetime and MySQL
     * mode are both set, and null otherwise; no exception is thrown here.
     */
    @Override
    public String getResult(ResultSet rs, int columnIndex) throws SQLException {
        String result = getNullableResult(rs, columnIndex);
        if (result == null && rs.getMetaData().isNullable(columnIndex) == ResultSetMetaData.columnNoNulls) {
            return preserveZeroDatetime && isMySqlMode ? DEFAULT_ZERO_DATE_VALUE : null;
        }
        return result;
    }

    /**
     * Matches column names exactly, case included. With no match, the index passed on is
     * columnCount + 1.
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

    private String translateTo(Object obj) {
        if (obj == null) {
            return null;
        }
        // In MySQL mode the temporal is a LocalDate, so a custom pattern with time fields fails
        // when it formats.
        TemporalAccessor temporal = isMySqlMode
                ? ((Date) obj).toLocalDate()
                : ((Timestamp) obj).toLocalDateTime();

        if (dateValueFormatter != null) {
            return dateValueFormatter.format(temporal);
        }
        return isMySqlMode
                ? Constants.DEFAULT_MYSQL_DATE_FORMATTER.format(temporal)
                : Constants.DEFAULT_ORACLE_DATE_FORMATTER.format(temporal);
    }

    @Override
    public int setObject(Object value, int beginIndex, PreparedStatement psStmt) throws Exception {
        // Runs only in MySQL mode with a default set. It trims the String, parses it with
        // dateFormat and binds it as yyyy-MM-dd HH:mm:ss.SSS text; any parse failure binds
        // defaultDateValue instead. It returns the next parameter index.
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
