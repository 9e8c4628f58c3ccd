/*
 * Shows that StringColumn.isMatch compares values by their DataType. Numbers match numerically,
 * timestamps match despite a trailing .0, strings must be equal text, and columns of different
 * types never match.
 */
package com.veldevel.tools.migrator.common.element;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringColumnTest {

    private static StringColumn column(DataType type, String value) {
        return new StringColumn(type, value);
    }

    @Test
    void matchesValuesByTheirType() {
        // As NUMBER, "1.0" and "1" are the same value, though as STRING the same texts differ.
        assertTrue(column(DataType.NUMBER, "1.0").isMatch(column(DataType.NUMBER, "1")));
        assertTrue(column(DataType.TIMESTAMP, "2024-01-02 03:04:05").isMatch(
                column(DataType.TIMESTAMP, "2024-01-02 03:04:05.0")));
        assertFalse(column(DataType.STRING, "1.0").isMatch(column(DataType.STRING, "1")));
        // The same text "1" fails when the types differ.
        assertFalse(column(DataType.NUMBER, "1").isMatch(column(DataType.STRING, "1")));
    }

    @Test
    void nullMatchesOnlyNull() {
        // Two nulls match, but a null and a value do not, in either order.
        assertTrue(column(DataType.STRING, null).isMatch(column(DataType.STRING, null)));
        assertFalse(column(DataType.STRING, null).isMatch(column(DataType.STRING, "a")));
        assertFalse(column(DataType.STRING, "a").isMatch(column(DataType.STRING, null)));
    }
}
