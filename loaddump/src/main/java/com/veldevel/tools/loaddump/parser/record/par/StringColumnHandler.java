/*
 * Returns the column's first value as text, or null when the column holds no value.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import org.apache.parquet.example.data.Group;

public class StringColumnHandler implements ColumnHandler {

    @Override
    public String getValue(Group group, int colIdx) {
        return group.getFieldRepetitionCount(colIdx) == 0 ? null : String.valueOf(group.getString(colIdx, 0));
    }
}
