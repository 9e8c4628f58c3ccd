package com.veldevel.tools.loaddump.dumper.translator;

import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.control.ControlManager;

/**
 * ORC/PAR/AVRO dump 记录打印器: the row as an array of column texts (null for SQL NULL), in select
 * order, which the column-oriented writers convert by the column types.
 */
public class ColRecordTranslator extends AbstractRecordTranslator<String[]> {

    public ColRecordTranslator(TableInfo tableInfo, ControlManager manager) {
        super(tableInfo, manager);
    }

    @Override
    protected String[] buildRecordPattern(final int columnCount) {
        // One slot per column, filled by index. A slot that is never written stays null.
        return new String[columnCount];
    }

    @Override
    protected String[] formatRecord(final String[] recordPattern, final String columnValue, final int index,
            final boolean hasNext) {
        recordPattern[index] = columnValue;
        return recordPattern;
    }

    @Override
    protected String[] appendLineSeparator(final String[] record) {
        // There is no separator to add, because the array itself is the record.
        return record;
    }
}
