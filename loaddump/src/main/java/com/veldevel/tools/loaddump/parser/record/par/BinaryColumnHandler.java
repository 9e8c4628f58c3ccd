/*
 * Renders a binary Parquet field's first value as lowercase hex, so bytes 0x0A 0xFF give "0aff"; a
 * repetition count of 0 gives null.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import org.apache.commons.codec.binary.Hex;
import org.apache.parquet.example.data.Group;

public class BinaryColumnHandler implements ColumnHandler {

    @Override
    public String getValue(Group group, int colIdx) {
        return group.getFieldRepetitionCount(colIdx) == 0 ? null
            : Hex.encodeHexString(group.getBinary(colIdx, 0).getBytes());
    }

}
