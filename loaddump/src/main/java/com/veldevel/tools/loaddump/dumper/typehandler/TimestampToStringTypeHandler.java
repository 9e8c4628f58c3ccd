/*
 * Turns a timestamp column into text, using the caller's pattern when one is set and otherwise a
 * fixed formatter plus a fraction padded to precision digits. Null columns give null. The
 * exception is MySQL mode with preserveZeroDatetime, where a null from a NOT NULL column becomes
 * "0000-00-00 00:00:00".
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Convert "timestamp" data type to "string" serialization
 * <p>This class can work in MySQL mode as well as Oracle mode</p>
 *
 */
public class TimestampToStringTypeHandler extends AbstractToStringTypeHandler {



    private static final long serialVersionUID = -1409710425258750642L;

    private static final String DEFAULT_ZERO_TIMESTAMP_VALUE = "0000-00-00 00:00:00";
    /**
     * Fixed at construction; it only decides whether getResult may return the zero timestamp.
     */
    private final boolean mysqlMode;
    private int precision;
    private DateTimeFormatter timestampValueFormatter;
    private boolean preserveZeroDatetime;


    public TimestampToStringTypeHandler(boolean isMySqlMode, String timestampValuePattern, int precision,
                                        boolean preserveZeroDatetime) {
        this.mysqlMode = isMySqlMode;
        this.precision = precision;
        this.preserveZeroDatetime = preserveZeroDatetime;
        // use the user's pattern if one is set
        if (StringUtils.isNotBlank(timestampValuePattern)) {
            this.timestampValueFormatter = DateTimeFormatter.ofPattern(timestampValuePattern);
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
        if (result == null && rs.getMetaData().isNullable(columnIndex) == 0) {
            // Both flags are needed: outside MySQL mode the null is returned even when
            // preserveZeroDatetime is set.
            return preserveZeroDatetime && isMysqlMode() ? DEFAULT_ZERO_TIMESTAMP_VALUE : null;
        }
        return result;
    }

    @Override
    public String getResult(ResultSet rs, String columnName) throws SQLException {
        // Linear search over 1-based column indexes by exact name, so the index-based getResult
        // can check nullability.
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount && !rs.getMetaData().getColumnName(columnIndex).equals(columnName)) {
            columnIndex++;
        }
        return getResult(rs, columnIndex);
    }


    private String translateTo(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        LocalDateTime ldt = timestamp.toLocalDateTime();
        // A caller pattern bypasses precision entirely; the fraction then appears only if the
        // pattern has fraction letters.
        return timestampValueFormatter == null ? localTimestampToString(ldt)
                : this.timestampValueFormatter.format(ldt);
    }

    private String localTimestampToString(LocalDateTime ldt) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(Constants.DEFAULT_TIMESTAMP_FORMATTER.format(ldt));
        // Precision 0 writes no fraction and no dot.
        if (precision == 0) {
            return sb.toString();
        }
        // Format nano value.
        String nanoStr = super.formatNanoTime(ldt.getNano());
        sb.append('.').append(nanoStr);

        // Pads the fraction with trailing zeros up to precision digits; e.g. precision 6 and a
        // two-character nano string add four zeros. A nano string longer than precision is neither
        // cut nor padded.
        int lenOfZerosToPadding = precision - nanoStr.length();
        for (int i = lenOfZerosToPadding; i > 0; i--) {
            sb.append('0');
        }
        return sb.toString();
    }


    public boolean isMysqlMode() {
        return this.mysqlMode;
    }
}
