/*
 * Prints an int64 field's first value in decimal, or null when the row holds no value for it.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import org.apache.parquet.example.data.Group;

public class Int64ColumnHandler implements ColumnHandler {

    @Override
    public String getValue(Group group, int colIdx) {
        return group.getFieldRepetitionCount(colIdx) == 0 ? null
            : String.valueOf(group.getLong(colIdx, 0));
    }

}
