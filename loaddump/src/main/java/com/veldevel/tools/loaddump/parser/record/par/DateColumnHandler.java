package com.veldevel.tools.loaddump.parser.record.par;

import java.time.LocalDate;

import org.apache.parquet.example.data.Group;

public class DateColumnHandler implements ColumnHandler {

    @Override
    public String getValue(Group group, int colIdx) {
        // The value counts days since 1970-01-01, printed as yyyy-MM-dd whatever the JVM's time zone.
        return group.getFieldRepetitionCount(colIdx) == 0 ? null
            : LocalDate.ofEpochDay(group.getInteger(colIdx, 0)).toString();
    }

}
