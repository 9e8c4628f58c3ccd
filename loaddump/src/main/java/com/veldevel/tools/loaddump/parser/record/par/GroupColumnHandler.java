/*
 * Serializes a nested group field through ParquetToJsonConverter; a field with no value in this
 * row gives null instead of being serialized.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import org.apache.parquet.example.data.Group;

public class GroupColumnHandler implements ColumnHandler {

    @Override
    public String getValue(Group group, int colIdx) {
        if (group.getFieldRepetitionCount(colIdx) == 0) {
            return null;
        }
        return ParquetToJsonConverter.serializeToJsonString(group, colIdx);
    }

}
