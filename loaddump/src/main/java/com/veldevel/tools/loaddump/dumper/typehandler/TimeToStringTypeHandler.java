/*
 * Renders a time column, read as text, in a form that allows hours above 23 and a leading minus,
 * such as "838:59:59" or "-12:30:00". translateTo splits the raw string into sign, hours, minutes,
 * seconds and up to nine fraction digits. It puts the hours into a TemporalAccessor wrapper around
 * a LocalTime with hour 0, then formats the wrapper with the caller's pattern or with a default
 * pattern built from precision. The getResult variants resolve a column name to its index and can
 * substitute "00:00:00" for a null from a NOT NULL column.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;
import java.time.temporal.TemporalQuery;
import java.time.temporal.ValueRange;

import lombok.NonNull;

public class TimeToStringTypeHandler extends AbstractToStringTypeHandler {



    private static final long serialVersionUID = -2881706743781099387L;

    /**
     * Returned by getResult instead of null when preserveZeroDatetime is set and the column is NOT
     * NULL.
     */
    private static final String DEFAULT_ZERO_TIME_VALUE = "00:00:00";
    private int precision;
    private boolean preserveZeroDatetime;
    /**
     * Null unless a non-blank pattern is given; when set, it replaces the precision-based default
     * pattern.
     */
    private DateTimeFormatter timeValueFormatter;


    public TimeToStringTypeHandler(String timeValuePattern, int precision, boolean preserveZeroDatetime) {
        this.precision = precision;
        this.preserveZeroDatetime = preserveZeroDatetime;
        // use the user's pattern if one is set
        if (StringUtils.isNotBlank(timeValuePattern)) {
            this.timeValueFormatter = DateTimeFormatter.ofPattern(timeValuePattern);
        }
    }

    public TimeToStringTypeHandler() {}

    /**
     * {@link LocalTime} used for formatting: this is a wrapper class for enabling temporal values like "24:00:00"
     * or "-838:59:59"
     */
    private static class MySQLTimeLocalTime implements TemporalAccessor {
        /**
         * The real hour count, which may exceed 23, e.g. 838; the delegate built in translateTo
         * has hour 0.
         */
        private final int hours;
        private final LocalTime delegate;

        public MySQLTimeLocalTime(int hours, @NonNull LocalTime delegate) {
            this.hours = hours;
            this.delegate = delegate;
        }

        @Override
        public boolean isSupported(TemporalField field) {
            return delegate.isSupported(field);
        }

        @Override
        public ValueRange range(TemporalField field) {
            return delegate.range(field);
        }

        @Override
        public int get(TemporalField field) {
            // Only HOUR_OF_DAY is replaced, so patterns using other hour fields read the
            // delegate's hour 0.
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

    }


    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        String seconds = rs.getString(columnName);
        return translateTo(seconds);
    }

    @Override
    public String getResult(ResultSet rs, int columnIndex) throws SQLException {
        String result = getNullableResult(rs, columnIndex);
        // An isNullable result of 0 means the metadata reports that no nulls are allowed.
        if (result == null && rs.getMetaData().isNullable(columnIndex) == 0) {
            return preserveZeroDatetime ? DEFAULT_ZERO_TIME_VALUE : null;
        }
        return result;
    }

    @Override
    public String getResult(ResultSet rs, String columnName) throws SQLException {
        // Exact, case-sensitive name match over 1-based indexes, so the index-based getResult can
        // do the nullability check.
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount && !rs.getMetaData().getColumnName(columnIndex).equals(columnName)) {
            columnIndex++;
        }
        return getResult(rs, columnIndex);
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        String seconds = rs.getString(columnIndex);
        return translateTo(seconds);
    }

    /**
     * "value" for type "time" is in the range for 00:00:00 to 23:59:59 <br>
     * However, MySQL offers "time" data type that supports values in range -838:59:59 to 838:59:59
     */
    protected String translateTo(String rawValue) {
        if (rawValue == null) {
            return null;
        }
        // E.g. "-838:59:59.5": the sign is stripped here and re-added after formatting, and the
        // rest splits into "838", "59" and "59.5".
        boolean negative = rawValue.startsWith("-");
        if (negative) {
            rawValue = rawValue.substring(1);
        }
        String[] rawPart = rawValue.split(":");
        int hour = Integer.parseInt(rawPart[0]);
        int minutes = Integer.parseInt(rawPart[1]);
        // Only two characters of the last part are seconds; extractNanos reads the fraction from
        // the whole string.
        int seconds = Integer.parseInt(rawPart[2].substring(0, 2));
        int nanoseconds = extractNanos(rawValue);
        // Hour 0 because LocalTime rejects hours above 23; the real hour travels in the wrapper.
        LocalTime localTime = LocalTime.of(0, minutes, seconds, nanoseconds);

        DateTimeFormatter formatter;
        if (timeValueFormatter != null) {
            formatter = timeValueFormatter;
        } else {
            // Built from precision on every call; precision 3 gives "H:mm:ss.SSS", so
            // "838:59:59.5" prints "838:59:59.500".
            formatter = DateTimeFormatter.ofPattern(getDefaultFormatPattern());
        }
        String value = formatter.format(new MySQLTimeLocalTime(hour, localTime));
        return negative ? "-" + value : value;
    }

    private String getDefaultFormatPattern() {
        // A single H prints every digit of the hour, so 838 appears in full.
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


    /**
     * Reads exactly nine positions after the first '.', padding with 0 and ignoring digits past
     * the ninth: ".5" gives 500000000. No '.' gives 0, and a non-digit in those positions throws
     * IllegalStateException.
     */
    private int extractNanos(String timestring) {
        // Timestamp nanos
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
                    throw new IllegalStateException(
                            "cannot parse sub-second part in timestamp string '" + timestring + "'");
                }
                digit = value - '0';
            }
            nanos = nanos * 10 + digit;
        }
        return nanos;
    }
}
