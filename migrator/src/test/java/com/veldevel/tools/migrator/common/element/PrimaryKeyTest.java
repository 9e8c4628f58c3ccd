/*
 * Round-trips a two-column primary key through its SQL text. The test checks the exact text, then
 * that parsing it restores the included flag, the column types and values, and the same text
 * again.
 */
package com.veldevel.tools.migrator.common.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PrimaryKeyTest {

    @Test
    void savedKeyTextReadsBackAsTheSameKey() {
        PrimaryKey key = new PrimaryKey(new BytesColumn(DataType.BYTES, "k1".getBytes(StandardCharsets.UTF_8)),
                new StringColumn(DataType.STRING, "a,b"));
        // Set to false so that the read-back check shows the flag travels in the text.
        key.setIncluded(false);

        String text = key.toSqlString();
        PrimaryKey readBack = PrimaryKey.valuesOf(text);

        // Each column is written as type@"value", joined by " , " inside parentheses.
        assertEquals("(BYTES@\"k1\" , STRING@\"a,b\")", text);
        assertFalse(readBack.isIncluded());
        assertEquals(2, readBack.getColumnCount());
        assertEquals(DataType.BYTES, readBack.getPrimaryKeyColumn(0).getType());
        assertEquals("k1", readBack.getPrimaryKeyColumnString(0));
        assertEquals("a,b", readBack.getPrimaryKeyColumnString(1));
        assertEquals(text, readBack.toSqlString());
    }
}
