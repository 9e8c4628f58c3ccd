package com.veldevel.tools.loaddump.parser.record.par;

import java.sql.Date;

import org.apache.parquet.example.data.Group;

public class DateColumnHandler implements ColumnHandler {

    @Override
    public String getValue(Group group, int colIdx) {
        // 24L makes the product long. 25,000 days is 2,160,000,000,000 ms, which would overflow
        // int.
        return group.getFieldRepetitionCount(colIdx) == 0 ? null
            : new Date(group.getInteger(colIdx, 0) * 24L * 60 * 60 * 1000).toString();
    }

}
