/*
 * Prints a boolean Parquet field's first value as "1" or "0", or null when the field has no value
 * in this row.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import org.apache.parquet.example.data.Group;

public class BooleanColumnHandler implements ColumnHandler {

    @Override
    public String getValue(Group group, int colIdx) {
        return group.getFieldRepetitionCount(colIdx) == 0 ? null
            : group.getBoolean(colIdx, 0) ? "1" : "0";
    }

}
