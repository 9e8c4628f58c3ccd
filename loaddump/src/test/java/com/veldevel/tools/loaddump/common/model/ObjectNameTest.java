package com.veldevel.tools.loaddump.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ObjectNameTest {

    @Test
    void starMatchesAnyRunAndOtherCharactersAreLiteral() {
        NamePattern pattern = new NamePattern("t_*.x");
        assertTrue(pattern.isMatched("t_.x"));
        // Matching ignores case.
        assertTrue(pattern.isMatched("T_orders.X"));
        // "_" and "." are not regex wildcards
        assertFalse(pattern.isMatched("ta1.x"));
        assertFalse(pattern.isMatched("t_1ax"));
        // A star also matches an empty run.
        assertTrue(new NamePattern("*").isMatched(""));
        // A pattern must match the whole name, not just a prefix of it.
        assertFalse(new NamePattern("db").isMatched("db2"));
    }

    @Test
    void patternSplitsAtFirstDotOrTakesTheDefaultSchema() {
        // The split is at the first dot only, so "t1.bak" stays the object pattern.
        ObjectName qualified = ObjectName.parseFromPattern("db*.t1.bak", "test");
        assertEquals("db*", qualified.getSchemaPattern().getNamePattern());
        assertEquals("t1.bak", qualified.getObjectNamePattern().getNamePattern());
        assertTrue(qualified.getSchemaPattern().isMatched("db_2"));

        // the command line tells an unqualified pattern by the very default-schema instance
        String defaultSchema = "test";
        ObjectName plain = ObjectName.parseFromPattern("t*", defaultSchema);
        // assertSame checks that it is the very instance that was passed in, not an equal copy.
        assertSame(defaultSchema, plain.getSchemaPattern().getNamePattern());
        assertEquals("t*", plain.getObjectNamePattern().getNamePattern());

        // An unqualified pattern with no default schema fails.
        assertThrows(IllegalArgumentException.class, () -> ObjectName.parseFromPattern("t1", null));
        // An empty schema before the dot fails.
        assertThrows(IllegalArgumentException.class, () -> ObjectName.parseFromPattern(".t1", "test"));
    }
}
