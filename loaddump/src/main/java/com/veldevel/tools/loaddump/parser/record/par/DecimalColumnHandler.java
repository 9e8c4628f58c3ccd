/*
 * Prints a decimal Parquet field stored as binary. The bytes are a big-endian two's-complement
 * unscaled value shifted by the fixed scale, so 0x04 0xD2 with scale 2 is "12.34"; absent values
 * give null.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.parquet.example.data.Group;

public class DecimalColumnHandler implements ColumnHandler {

    private final int scale;

    public DecimalColumnHandler(int scale) {
        this.scale = scale;
    }

    @Override
    public String getValue(Group group, int colIdx) {
        return group.getFieldRepetitionCount(colIdx) == 0 ? null
            : new BigDecimal(new BigInteger(group.getBinary(colIdx, 0).getBytes()), scale).toPlainString();
    }

}
