/*
 * Prints a double field's first value with String.valueOf, which uses exponent form for large
 * values such as 1.0E10; an absent value gives null.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import org.apache.parquet.example.data.Group;

public class DoubleColumnHandler implements ColumnHandler {

    @Override
    public String getValue(Group group, int colIdx) {
        return group.getFieldRepetitionCount(colIdx) == 0 ? null
            : String.valueOf(group.getDouble(colIdx, 0));
    }

}
