/*
 * Checks Version parsing and ordering for Java runtime strings and dotted server versions. Parts
 * compare as numbers, missing trailing parts count as zero, and toString returns the text the
 * Version was built from.
 */
package com.veldevel.tools.loaddump.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void javaVersionsOrderByUpdateAndIgnoreBuildSuffix() {
        // the range the command line recommends: [1.8.0_300, 9]
        Version lower = new Version("1.8.0_300");
        Version upper = new Version("9");
        // The result rests on update 200 being below 300; the -b12 build suffix must not change
        // it.
        assertTrue(new Version("1.8.0_200-b12").isOlderThan(lower));
        assertFalse(new Version("1.8.0_362").isOlderThan(lower));
        assertFalse(new Version("1.8.0_362").isNewerThan(upper));
        assertTrue(new Version("17.0.21+9-LTS").isNewerThan(upper));
        // "9" has no minor parts; they count as 0
        assertEquals(0, new Version("9.0.0").compareTo(upper));
        assertEquals("17.0.21+9-LTS", new Version("17.0.21+9-LTS").toString());
    }

    @Test
    void serverVersionsCompareNumericallyPartByPart() {
        // The order is numeric: 11 is greater than 2 in the fourth part, although "11" sorts
        // before "2" as text.
        assertTrue(new Version("4.2.1.11").isNewerThan(new Version("4.2.1.2")));
        assertTrue(new Version("3.2.4").isOlderThan(new Version("4.0.0.0")));
        assertEquals(0, new Version("4.0").compareTo(new Version("4.0.0.0")));
        // Text with no numeric part is rejected in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new Version("LTS"));
    }
}
