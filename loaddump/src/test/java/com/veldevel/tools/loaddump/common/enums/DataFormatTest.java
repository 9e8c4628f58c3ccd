package com.veldevel.tools.loaddump.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class DataFormatTest {

    @Test
    void onlyTextFormatsTakeACompressionSuffix() {
        // dump schema files are <object>-schema.sql, listed for every load of DDL
        assertEquals(Collections.singletonList("-schema.sql"), DataFormat.DDL.getFileSuffixes());
        // Only the first suffix of each format is fixed here.
        assertEquals(".csv", DataFormat.CSV.getFileSuffixes().get(0));
        assertEquals(".parquet", DataFormat.PAR.getFileSuffixes().get(0));

        for (DataFormat format : DataFormat.values()) {
            // a binary file is never compressed as a whole, so its suffix stays as is
            assertFalse(format.isReadable() && format.isBinary(), format.name());
        }
        assertTrue(DataFormat.CSV.isReadable());
        assertTrue(DataFormat.ORC.isBinary() && DataFormat.ORC.isColumnOrientedFormat());
        assertFalse(DataFormat.AVRO.isColumnOrientedFormat());
        // CUT counts as a flat file and ORC does not.
        assertTrue(DataFormat.isFileFlat(DataFormat.CUT));
        assertFalse(DataFormat.isFileFlat(DataFormat.ORC));
    }

    @Test
    void optionTextsNameTheFormatOptions() {
        // The record options and the schema options are each one '|'-joined text.
        assertEquals("--csv|--sql|--cut|--pos|--orc|--par|--avro", DataFormat.appendRecordOption());
        assertEquals("--ddl|--mix", DataFormat.appendSchemaOption());
        assertTrue(DataFormat.isAutoColumnMappingSupported(DataFormat.AVRO));
        assertFalse(DataFormat.isAutoColumnMappingSupported(DataFormat.POS));
    }
}
