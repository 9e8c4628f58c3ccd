/*
 * Turns a timestamp-with-time-zone column into text. For the driver's JDBC4ResultSet, the value
 * arrives as TIMESTAMPTZ: its local date-time is formatted and its stored hour and minute offset
 * bytes become a "+HH:MM" string. For any other ResultSet, the column's own string is returned
 * unchanged. The offset is attached to a ZonedDateTime when a caller pattern is set, or appended
 * after a space to the default output.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.jdbc.JDBC4ResultSet;
import com.veldevel.jdbc.extend.datatype.TIMESTAMPTZ;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TimestampWithTimeZoneToStringTypeHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = -1409710425258750642L;
    private int precision;

    private DateTimeFormatter timestampTzValueFormatter;

    public TimestampWithTimeZoneToStringTypeHandler(String timestampTzValuePattern, int precision) {
        this.precision = precision;
        // use the user's pattern if one is set
        if (StringUtils.isNotBlank(timestampTzValuePattern)) {
            this.timestampTzValueFormatter = DateTimeFormatter.ofPattern(timestampTzValuePattern);
        }
    }

    /**
     * Leaves no pattern and precision 0, so output is the default formatter's text plus the
     * offset, with no fraction.
     */
    public TimestampWithTimeZoneToStringTypeHandler() {}

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        if (rs instanceof JDBC4ResultSet) {
            return translateTo(((JDBC4ResultSet)rs).getTIMESTAMPTZ(columnName));
        }
        // 非 OceanBase 结果集，直接以字符串读取
        return rs.getString(columnName);
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        if (rs instanceof JDBC4ResultSet) {
            return translateTo(((JDBC4ResultSet)rs).getTIMESTAMPTZ(columnIndex));
        }
        // 非 OceanBase 结果集，直接以字符串读取
        return rs.getString(columnIndex);
    }

    private String translateTo(TIMESTAMPTZ timestampTz) throws SQLException {
        if (timestampTz == null) {
            return null;
        }

        byte[] bytes = timestampTz.getBytes();
        // Bytes 12 and 13 of the raw value are read as the offset's hour and minute.
        String timeZoneStr = toTimezoneStr(bytes[12], bytes[13]);
        LocalDateTime ldt = timestampTz.timestampValue().toLocalDateTime();

        if (this.timestampTzValueFormatter != null) {
            // ZoneOffset.of parses the "+HH:MM" string from toTimezoneStr; wrapping it in a ZoneId
            // lets zone or offset pattern letters print it, e.g. "XXX" gives "+08:00".
            ZoneOffset zoneOffset = ZoneOffset.of(timeZoneStr);
            ZonedDateTime zonedDateTime = ZonedDateTime.of(ldt, ZoneId.ofOffset("UTC", zoneOffset));
            return this.timestampTzValueFormatter.format(zonedDateTime);
        }

        StringBuilder sb = new StringBuilder(64);
        sb.append(Constants.DEFAULT_TIMESTAMP_TZ_FORMATTER.format(ldt));
        // Precision 0 writes no fraction; the offset still follows after a single space, e.g. "
        // +08:00".
        if (precision > 0) {
            // format nano value.
            String nanoStr = super.formatNanoTime(ldt.getNano());
            sb.append('.').append(nanoStr);

            int lenOfZerosToPadding = precision - nanoStr.length();
            for (int i = lenOfZerosToPadding; i > 0; i--) {
                sb.append('0');
            }
        }
        return sb.append(' ').append(timeZoneStr).toString();
    }

    /**
     * Builds a "+HH:MM" or "-HH:MM" string; e.g. hour 8 and minute 0 give "+08:00", and hour -5
     * and minute -30 give "-05:30". An hour of -10 or below keeps its own minus sign, and a minute
     * of -10 or below is appended without its sign.
     */
    private String toTimezoneStr(byte hour, byte minute) {
        StringBuilder offsetTimeZone = new StringBuilder(6);
        if (hour > -10 && hour < 0) {
            offsetTimeZone.append("-0").append(-hour);
        } else if (hour >= 0 && hour < 10) {
            offsetTimeZone.append("+0").append(hour);
        } else if (hour >= 10) {
            offsetTimeZone.append("+").append(hour);
        } else {
            offsetTimeZone.append(hour);
        }

        offsetTimeZone.append(":");
        // Every minute branch prints the minute without its sign, so the offset's sign comes only
        // from the hour part; hour 0 with minute -30 gives "+00:30".
        if (minute > -10 && minute < 0) {
            offsetTimeZone.append("0").append(-minute);
        } else if (minute >= 0 && minute < 10) {
            offsetTimeZone.append("0").append(minute);
        } else {
            offsetTimeZone.append(Math.abs(minute));
        }
        return offsetTimeZone.toString();
    }
}
