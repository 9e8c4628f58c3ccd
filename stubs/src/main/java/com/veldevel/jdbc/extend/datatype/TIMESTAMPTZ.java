package com.veldevel.jdbc.extend.datatype;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Stand-in for the target database driver's TIMESTAMP WITH TIME ZONE value. Its bytes are: year
 * (2), month, day, hour, minute, second, nanos (4), a spare byte, then the offset's hour and
 * minute (signed) at indexes 12 and 13.
 */
public class TIMESTAMPTZ {
    private final byte[] bytes;

    public TIMESTAMPTZ(LocalDateTime dateTime, ZoneOffset offset) {
        int offsetMinutes = offset.getTotalSeconds() / 60;
        this.bytes = ByteBuffer.allocate(14)
                .putShort((short) dateTime.getYear())
                .put((byte) dateTime.getMonthValue())
                .put((byte) dateTime.getDayOfMonth())
                .put((byte) dateTime.getHour())
                .put((byte) dateTime.getMinute())
                .put((byte) dateTime.getSecond())
                .putInt(dateTime.getNano())
                .put((byte) 0)
                .put((byte) (offsetMinutes / 60))
                .put((byte) (offsetMinutes % 60))
                .array();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /** The local date-time, without the offset. */
    public Timestamp timestampValue() throws SQLException {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        return Timestamp.valueOf(LocalDateTime.of(buf.getShort(), buf.get(), buf.get(), buf.get(),
                buf.get(), buf.get(), buf.getInt()));
    }
}
