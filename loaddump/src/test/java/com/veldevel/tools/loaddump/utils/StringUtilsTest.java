/*
 * Checks that StringUtils quotes and unquotes SQL identifiers according to ServerMode, and that it
 * single-quotes values for load data statements.
 */
package com.veldevel.tools.loaddump.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.tools.loaddump.common.enums.ServerMode;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void identifiersAreQuotedAndUnquotedPerServerMode() {
        assertEquals("`t1`", StringUtils.quoteSqlIdentifier("t1", ServerMode.MYSQL));
        assertEquals("\"T1\"", StringUtils.quoteSqlIdentifier("T1", ServerMode.ORACLE));

        assertEquals("Idx", StringUtils.unquoteSqlIdentifier("`Idx`", ServerMode.MYSQL));
        assertEquals("Idx", StringUtils.unquoteSqlIdentifier("Idx", ServerMode.MYSQL));
        // In Oracle mode a quoted name keeps its case, an unquoted name is upper-cased, and a
        // doubled double quote inside the quotes becomes one.
        assertEquals("Idx", StringUtils.unquoteSqlIdentifier("\"Idx\"", ServerMode.ORACLE));
        assertEquals("IDX", StringUtils.unquoteSqlIdentifier("Idx", ServerMode.ORACLE));
        assertEquals("a\"b", StringUtils.unquoteSqlIdentifier("\"a\"\"b\"", ServerMode.ORACLE));

        // MySQL column names are case-insensitive: lower case even when quoted
        assertEquals("col", StringUtils.unquoteColumnIdentifier("`Col`", ServerMode.MYSQL));
        // Oracle column names follow the same rule as other Oracle identifiers: case kept when
        // quoted, upper-cased when not.
        assertEquals("Col", StringUtils.unquoteColumnIdentifier("\"Col\"", ServerMode.ORACLE));
        assertEquals("COL", StringUtils.unquoteColumnIdentifier("Col", ServerMode.ORACLE));
    }

    @Test
    void loadDataValuesAreSingleQuoted() {
        assertEquals("','", StringUtils.wrapWithQuot(','));
        // The String overload escapes a single quote with a backslash before wrapping it, so "'"
        // becomes '\''.
        assertEquals("'\\''", StringUtils.wrapWithQuot("'"));
    }
}
