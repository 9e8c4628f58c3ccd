/*
 * Prints an integer column annotated with a bit width and signedness. Widths up to 32 are read as
 * int and wider ones as long, and unsigned values are printed without a sign bit; absent values
 * give null.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import com.google.common.base.Preconditions;

import org.apache.parquet.example.data.Group;

public class LogicalIntColumnHandler implements ColumnHandler {

    private final int bitWidth;
    private final boolean isSigned;

    public LogicalIntColumnHandler(int bitWidth, boolean isSigned) {
        Preconditions.checkArgument(bitWidth <= 64, "bitWidth must be between 0 and 64");
        this.bitWidth = bitWidth;
        this.isSigned = isSigned;
    }

    @Override
    public String getValue(Group group, int colIdx) {
        if (group.getFieldRepetitionCount(colIdx) == 0) {
            return null;
        }
        if (this.bitWidth <= 32) {
            // Unsigned 32-bit: a stored -1 prints as 4294967295.
            return isSigned ? Integer.toString(group.getInteger(colIdx, 0)) : Integer
                .toUnsignedString(group.getInteger(colIdx, 0));
        }
        long value = group.getLong(colIdx, 0);
        return isSigned ? Long.toString(value) : Long.toUnsignedString(value);
    }

}
