package com.veldevel.tools.loaddump.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerModeTest {

    /**
     * MYSQL is a shared enum constant, so its version and case flag would otherwise leak into
     * other tests.
     */
    @AfterEach
    void reset() {
        ServerMode.MYSQL.setVersion(null);
        ServerMode.MYSQL.setCaseSensitive(false);
    }

    @Test
    void versionsCompareNumericallyByDottedPart() {
        ServerMode mode = ServerMode.of("mysql");
        mode.setVersion("4.0");
        assertFalse(mode.isPreviousV4());
        assertTrue(mode.isSubsequent("4.0.0.0"));
        assertFalse(mode.isOb3x());

        mode.setVersion("3.2.4.0");
        assertTrue(mode.isPreviousV4());
        assertTrue(mode.isOb3x());
        assertFalse(mode.isPreviousV3230());
        assertFalse(mode.isPrevious("3.2.4.0"));
        assertTrue(mode.isPrevious("4.2.0.0"));

        mode.setVersion("2.2.71");
        // Parts compare as numbers, so 71 lies between 7 and 76.
        assertFalse(mode.isPrevious("2.2.7"));
        assertTrue(mode.isPrevious("2.2.76"));
        assertFalse(mode.isPreviousV2270());
        assertTrue(mode.isPreviousV3230());

        mode.setVersion("2.2.50");
        assertFalse(mode.isPreviousV2250());
        assertTrue(mode.isPrevious("2.2.52"));
        assertFalse(mode.isPreviousV2());
    }

    @Test
    void namesFollowTheModesIdentifierRules() {
        // A backtick inside a MySQL name is doubled.
        assertEquals("`a``b`", ServerMode.MYSQL.wrapName("a`b"));
        assertEquals("\"T1\"", ServerMode.ORACLE.wrapName("T1"));

        // Oracle upper-cases a name and MySQL lower-cases it, unless case sensitivity is turned
        // on.
        assertEquals("EMP", ServerMode.ORACLE.toCaseSensitiveName("emp"));
        assertEquals("emp", ServerMode.MYSQL.toCaseSensitiveName("Emp"));
        ServerMode.MYSQL.setCaseSensitive(true);
        assertEquals("Emp", ServerMode.MYSQL.toCaseSensitiveName("Emp"));

        // An unknown mode name fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ServerMode.of("postgres"));
    }
}
