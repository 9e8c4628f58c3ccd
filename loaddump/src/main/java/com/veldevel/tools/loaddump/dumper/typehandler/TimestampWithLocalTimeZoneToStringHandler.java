/*
 * Turns a timestamp-with-local-time-zone column into text through java.sql.Timestamp and
 * LocalDateTime. A non-blank pattern from the constructor replaces the default output. Otherwise
 * the constant LTZ formatter's text is followed by a dot and a fraction padded with zeros to
 * precision digits.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TimestampWithLocalTimeZoneToStringHandler extends AbstractToStringTypeHandler {
    private static final long serialVersionUID = -1409710425258750679L;
    private int precision;
    /**
     * Null unless a non-blank pattern was given; when set, precision is not used.
     */
    private DateTimeFormatter timestampLtzValueFormatter;


    public TimestampWithLocalTimeZoneToStringHandler(String timestampLtzValuePattern, int precision) {
        this.precision = precision;
        // use the user's pattern if one is set
        if (StringUtils.isNotBlank(timestampLtzValuePattern)) {
            this.timestampLtzValueFormatter = DateTimeFormatter.ofPattern(timestampLtzValuePattern);
        }
    }

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return translateTo(rs.getTimestamp(columnName));
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return translateTo(rs.getTimestamp(columnIndex));
    }

    private String translateTo(Timestamp timestamp) {
        // A null column gives null before any formatting.
        if (timestamp == null) {
            return null;
        }
        LocalDateTime ldt = timestamp.toLocalDateTime();
        if (this.timestampLtzValueFormatter != null) {
            return this.timestampLtzValueFormatter.format(ldt);
        }

        StringBuilder sb = new StringBuilder(64);
        sb.append(Constants.DEFAULT_TIMESTAMP_LTZ_FORMATTER.format(ldt));
        // Precision 0 or less skips the fraction, so no dot is written; with precision 3 and a
        // one-character nano string, two zeros are appended.
        if (precision > 0) {
            // format nano value.
            String nanoStr = super.formatNanoTime(ldt.getNano());
            sb.append('.').append(nanoStr);

            int lenOfZerosToPadding = precision - nanoStr.length();
            for (int i = lenOfZerosToPadding; i > 0; i--) {
                sb.append('0');
            }
        }
        return sb.toString();
    }
}
