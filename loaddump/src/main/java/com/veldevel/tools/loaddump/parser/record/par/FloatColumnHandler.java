/*
 * Prints a float field's first value with String.valueOf(float), so 0.1f prints as "0.1"; an
 * absent value gives null.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import org.apache.parquet.example.data.Group;

public class FloatColumnHandler implements ColumnHandler {

    @Override
    public String getValue(Group group, int colIdx) {
        return group.getFieldRepetitionCount(colIdx) == 0 ? null
            : String.valueOf(group.getFloat(colIdx, 0));
    }

}
