package com.veldevel.tools.loaddump.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ObjectTypeTest {

    @Test
    void valueOfNameTakesBothSpellingsAndFallsBackToFile() {
        // a dump sub-directory (getName) and a CLI type name (name()) both read back
        for (ObjectType type : ObjectType.values()) {
            assertEquals(type, ObjectType.valueOfName(type.getName()));
            assertEquals(type, ObjectType.valueOfName(type.name().toLowerCase()));
        }
        // Surrounding spaces are trimmed, and the space between the words is accepted.
        assertEquals(ObjectType.PACKAGE_BODY, ObjectType.valueOfName(" package body "));
        // Names are matched without regard to case, and "USER" maps to OBJ_USER.
        assertEquals(ObjectType.OBJ_USER, ObjectType.valueOfName("USER"));
        // An unknown name, or null, falls back to FILE instead of failing.
        assertEquals(ObjectType.FILE, ObjectType.valueOfName("logs"));
        assertEquals(ObjectType.FILE, ObjectType.valueOfName(null));
    }

    @Test
    void plSqlTypesAreTheOnesWithBodies() {
        // isPlSql takes the SQL type name, with a space in "PACKAGE BODY".
        assertTrue(ObjectType.isPlSql("PACKAGE BODY"));
        assertTrue(ObjectType.isPlSql("PROCEDURE"));
        assertFalse(ObjectType.isPlSql("TABLE"));
        assertFalse(ObjectType.isPlSql("VIEW"));
    }
}
