/*
 * Turns TIMESTAMP WITH TIME ZONE values into text that keeps the offset. With the driver's
 * JDBC4ResultSet, the value is a TIMESTAMPTZ whose wall-clock time comes from timestampValue and
 * whose offset is built from two raw bytes. Any other ResultSet yields getString. A pattern
 * formats a ZonedDateTime carrying that offset, while the default output is the local time, a
 * padded fraction, a space and the offset.
 */
package com.veldevel.tools.loaddump.mybatis.type.custom;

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

/**
 * @description: Convert Oracle TIMESTAMP WITH TIME ZONE Type values to Strings
 */
public class TimestampWithTimeZoneToStringTypeHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = -1409710425258750642L;
    private int precision;
    private DateTimeFormatter timestampTzValueFormatter;

    public TimestampWithTimeZoneToStringTypeHandler() {}

    public TimestampWithTimeZoneToStringTypeHandler(String timestampTzValuePattern, int precision) {
        this.precision = precision;
        if (StringUtils.isNotBlank(timestampTzValuePattern)) {
            timestampTzValueFormatter = DateTimeFormatter.ofPattern(timestampTzValuePattern);
        }
    }

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        if (rs instanceof JDBC4ResultSet) {
            return translateTo(((JDBC4ResultSet) rs).getTIMESTAMPTZ(columnName));
        }
        // Without the driver-specific result set, the driver's own string form is returned,
        // untouched by pattern or precision.
        return rs.getString(columnName);
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        if (rs instanceof JDBC4ResultSet) {
            return translateTo(((JDBC4ResultSet) rs).getTIMESTAMPTZ(columnIndex));
        }
        return rs.getString(columnIndex);
    }

    private String translateTo(TIMESTAMPTZ timestampTz) throws SQLException {
        if (timestampTz == null) {
            return null;
        }
        byte[] bytes = timestampTz.getBytes();
        // The bytes at indices 12 and 13 are passed as the offset's hour and minute.
        String timeZoneStr = toTimezoneStr(bytes[12], bytes[13]);
        LocalDateTime ldt = timestampTz.timestampValue().toLocalDateTime();

        if (timestampTzValueFormatter != null) {
            // ZonedDateTime.of keeps ldt's wall-clock fields and only attaches the offset, so the
            // time printed matches the default path.
            ZoneOffset zoneOffset = ZoneOffset.of(timeZoneStr);
            ZonedDateTime zonedDateTime = ZonedDateTime.of(ldt, ZoneId.ofOffset("UTC", zoneOffset));
            return timestampTzValueFormatter.format(zonedDateTime);
        }

        StringBuilder sb = new StringBuilder(64);
        sb.append(Constants.DEFAULT_TIMESTAMP_TZ_FORMATTER.format(ldt));
        if (precision > 0) {
            String nanoStr = super.formatNanoTime(ldt.getNano());
            sb.append('.').append(nanoStr);
            for (int i = precision - nanoStr.length(); i > 0; i--) {
                sb.append('0');
            }
        }
        // The offset follows after one space. For example, nano 500000000, precision 3 and offset
        // hour 8, minute 0 end in ".500 +08:00".
        return sb.append(' ').append(timeZoneStr).toString();
    }

    private String toTimezoneStr(byte hour, byte minute) {
        StringBuilder offsetTimeZone = new StringBuilder(6);
        // The sign comes from the hour, and hours are padded to two digits. -5 gives "-05", 8
        // gives "+08", 10 gives "+10", and -11 or below is appended as is.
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
        // Minutes are written unsigned with two digits. -30 and 30 both give "30", and 5 gives
        // "05".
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
