/*
 * Wraps a byte array as a Column value whose byte size is the array length, whose text is the
 * bytes read as UTF-8, and which matches another column only by content.
 */
package com.veldevel.tools.migrator.common.element;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Column holding a binary value; its value is the byte array and its text the bytes read as UTF-8.
 */
public class BytesColumn extends Column {
    /**
     * May be null: getString then returns null and getByteSize returns 0.
     */
    private byte[] value = null;

    public BytesColumn(DataType type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String getString() {
        return this.value == null ? null : new String(this.value, StandardCharsets.UTF_8);
    }

    @Override
    public Long getLong() {
        // A binary value has no numeric reading, so this always returns null.
        return null;
    }

    @Override
    public long getByteSize() {
        return this.value == null ? 0 : this.value.length;
    }

    @Override
    public boolean isMatch(Column c) {
        // The types must be the same constant and the other column must also be a BytesColumn; a
        // column of another class never matches, even with an equal type.
        if (c.type != this.type || !(c instanceof BytesColumn)) {
            return false;
        }
        // Arrays.equals compares content, and two null arrays count as equal.
        return Arrays.equals(this.value, ((BytesColumn) c).value);
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
                .append("columnType", this.type)
                .append("value", this.getString())
                .toString();
    }
}
