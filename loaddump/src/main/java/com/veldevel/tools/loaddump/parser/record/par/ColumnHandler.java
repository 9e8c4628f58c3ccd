package com.veldevel.tools.loaddump.parser.record.par;

import org.apache.parquet.example.data.Group;

/**
 * Handlers read only the first repetition. Zero repetitions means the value is absent.
 */
public interface ColumnHandler {

    /* return the column value as a string, null when the value is absent */
    String getValue(Group group, int colIdx);

}
