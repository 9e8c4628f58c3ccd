/*
 * Each value is read with getTimestamp and converted to LocalDateTime. It is then formatted either
 * by the configured pattern alone, or by the default LTZ formatter followed by a fraction padded
 * to precision. No zone is printed and a null stays null. Unlike the other date handlers, this
 * class does not override getResult.
 */
package com.veldevel.tools.loaddump.mybatis.type.custom;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * @description: Convert Oracle TIMESTAMP WITH LOCAL TIME ZONE Type values to Strings
 */
public class TimestampWithLocalTimeZoneToStringHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = -1409710425258750679L;
    private int precision;
    private DateTimeFormatter timestampLtzValueFormatter;

    public TimestampWithLocalTimeZoneToStringHandler(String timestampLtzValuePattern, int precision) {
        this.precision = precision;
        if (StringUtils.isNotBlank(timestampLtzValuePattern)) {
            timestampLtzValueFormatter = DateTimeFormatter.ofPattern(timestampLtzValuePattern);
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
        if (timestamp == null) {
            return null;
        }
        LocalDateTime ldt = timestamp.toLocalDateTime();

        // A pattern takes over the whole output, so precision is ignored then.
        if (timestampLtzValueFormatter != null) {
            return timestampLtzValueFormatter.format(ldt);
        }
        StringBuilder sb = new StringBuilder(64);
        sb.append(Constants.DEFAULT_TIMESTAMP_LTZ_FORMATTER.format(ldt));
        if (precision > 0) {
            String nanoStr = super.formatNanoTime(ldt.getNano());
            sb.append('.').append(nanoStr);
            // Nano 123000000 becomes "123", and precision 6 pads it to ".123000". With precision 0
            // no dot is written.
            for (int i = precision - nanoStr.length(); i > 0; i--) {
                sb.append('0');
            }
        }
        return sb.toString();
    }
}
