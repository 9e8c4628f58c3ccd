/*
 * Converts MySQL TIME column text to strings while keeping hour values of 24 or more and a leading
 * minus sign. translateTo strips the sign, then parses hours, minutes, whole seconds and up to
 * nine fraction digits. Minutes, seconds and nanos go into a LocalTime fixed at hour zero, and a
 * MySQLTimeLocalTime wrapper supplies the real hour to the formatter. The result uses either the
 * configured pattern or one built from precision, and the sign is restored afterwards. The
 * getResult overloads also turn a null from a NOT NULL column into "00:00:00" when
 * preserveZeroDatetime is set.
 */
package com.veldevel.tools.loaddump.mybatis.type.custom;

import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;
import java.time.temporal.TemporalQuery;
import java.time.temporal.ValueRange;

import lombok.NonNull;

/**
 * 提供 MySQL 的 Time --> String 类型的转换，这里基于 JDBC 驱动的实现是执行转换为 LocalTime，但是这个类型
 * 无法表示小时未 mod 24 的值，所以这里自己实现一个转换器
 */
public class TimeToStringTypeHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = -2881706743781099387L;
    /**
     * Returned in place of null for a column declared NOT NULL when preserveZeroDatetime is true.
     */
    private static final String DEFAULT_ZERO_TIME_VALUE = "00:00:00";
    /**
     * Number of fraction digits in the default pattern; 0 means no fraction part.
     */
    private int precision;
    private boolean preserveZeroDatetime;
    // such as like 'HH:mm:ss'
    private DateTimeFormatter timeValueFormatter;

    /**
     * When the pattern is blank, timeValueFormatter stays null and each conversion builds the
     * default pattern from precision.
     */
    public TimeToStringTypeHandler(String timeValuePattern, int precision, boolean preserveZeroDatetime) {
        this.precision = precision;
        this.preserveZeroDatetime = preserveZeroDatetime;
        if (StringUtils.isNotBlank(timeValuePattern)) {
            timeValueFormatter = DateTimeFormatter.ofPattern(timeValuePattern);
        }
    }

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        // This path returns translateTo's result directly, with no zero-time substitution for NOT
        // NULL columns.
        return translateTo(rs.getString(columnName));
    }

    @Override
    public String getResult(ResultSet rs, int columnIndex) throws SQLException {
        String result = getNullableResult(rs, columnIndex);
        // Substitution applies only when the driver reports the column as columnNoNulls; a
        // nullable or unknown column keeps null.
        if (result == null && rs.getMetaData().isNullable(columnIndex) == ResultSetMetaData.columnNoNulls) {
            return preserveZeroDatetime? DEFAULT_ZERO_TIME_VALUE: null;
        }
        return result;
    }

    @Override
    public String getResult(final ResultSet rs, final String columnName) throws SQLException {
        // Searches for an exact, case-sensitive name match; if none matches, the loop ends at
        // columnCount + 1, and that index is passed on.
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount
            && !rs.getMetaData().getColumnName(columnIndex).equals(columnName)) {
            columnIndex++;
        }
        return getResult(rs, columnIndex);
    }

    @Override
    public String getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
        return translateTo(rs.getString(columnIndex));
    }

    // rawValue = [-]H:mm:ss[.fraction]
    protected String translateTo(String rawValue) {
        // Null passes through, so getResult can decide whether it becomes the zero time.
        if (rawValue == null) {
            return null;
        }
        // The sign is removed before parsing and added back to the formatted text, so "-838:59:59"
        // formats as "838:59:59" and returns "-838:59:59".
        boolean negative = rawValue.startsWith("-");
        if (negative) {
            rawValue = rawValue.substring(1);
        }
        String[] rawPart = rawValue.split(":");
        // Hours are parsed without bound, and seconds take only the first two characters of the
        // third part, which leaves out any fraction.
        int hour = Integer.parseInt(rawPart[0]);
        int minutes = Integer.parseInt(rawPart[1]);
        int seconds = Integer.parseInt(rawPart[2].substring(0, 2));
        int nanoseconds = extractNanos(rawValue);
        // Hour is fixed at zero because LocalTime accepts only 0 to 23; the parsed hour travels
        // separately in the wrapper.
        LocalTime localTime= LocalTime.of(0, minutes, seconds, nanoseconds);

        DateTimeFormatter formatter;
        if (this.timeValueFormatter != null) {
            formatter = timeValueFormatter;
        } else {
            // The default pattern is rebuilt on every call when no pattern was configured.
            formatter = DateTimeFormatter.ofPattern(getDefaultFormatPattern());
        }

        // The formatter reads HOUR_OF_DAY through the wrapper, so 100:05:07 prints as "100:05:07"
        // under "H:mm:ss".
        String value = formatter.format(new MySQLTimeLocalTime(hour, localTime));
        return negative ? "-" + value: value;
    }

    /**
     * Builds "H:mm:ss" plus one "S" per precision digit; precision 3 gives "H:mm:ss.SSS".
     */
    private String getDefaultFormatPattern() {
        StringBuilder pattern = new StringBuilder("H:mm:ss");
        if (precision == 0) {
            return pattern.toString();
        }
        pattern.append(".");
        for (int i = 0; i < precision; i++) {
            pattern.append("S");
        }
        return pattern.toString();
    }

    private int extractNanos(String timestring) {
        // Reads exactly nine positions after the dot and pads with zeros past the end, so ".5"
        // gives 500000000 and ".123" gives 123000000. Digits beyond the ninth are ignored, and a
        // non-digit inside the nine throws IllegalStateException.
        int index = timestring.indexOf('.');
        if (index == -1) {
            return 0;
        }
        int nanos = 0;
        for (int i = index + 1; i < index + 10; i++) {
            int digit;
            if (i >= timestring.length()) {
                digit = 0;
            } else {
                char value = timestring.charAt(i);
                if (value < '0' || value > '9') {
                    throw new IllegalStateException("cannot parse sub-second part in timestamp string '" + timestring + "'");
                }
                digit = value - '0';
            }
            nanos = nanos * 10 + digit;
        }
        return nanos;
    }

    /**
     * Overrides only HOUR_OF_DAY in get and getLong; range, isSupported and query all go to the
     * zero-hour LocalTime.
     */
    private static class MySQLTimeLocalTime implements TemporalAccessor {

        private final int hours;

        private final LocalTime delegate;

        public MySQLTimeLocalTime(int hours, @NonNull LocalTime delegate) {
            // Rejects a null delegate with NullPointerException before any field is set.
            if (delegate == null) {
                throw new NullPointerException("delegate is marked non-null but is null");
            } else {
                this.hours = hours;
                this.delegate = delegate;
            }
        }

        @Override
        public ValueRange range(TemporalField field) {
            return delegate.range(field);
        }

        @Override
        public int get(TemporalField field) {
            if (field == ChronoField.HOUR_OF_DAY) {
                return hours;
            } else {
                return delegate.get(field);
            }
        }

        @Override
        public long getLong(TemporalField field) {
            if (field == ChronoField.HOUR_OF_DAY) {
                return hours;
            } else {
                return delegate.getLong(field);
            }
        }

        @Override
        public <R> R query(TemporalQuery<R> query) {
            return delegate.query(query);
        }

        @Override
        public boolean isSupported(TemporalField field) {
            return delegate.isSupported(field);
        }

    }

    /**
     * Leaves precision 0, preserveZeroDatetime false and no formatter, so values format with
     * "H:mm:ss" and nulls stay null.
     */
    public TimeToStringTypeHandler() {}


}
