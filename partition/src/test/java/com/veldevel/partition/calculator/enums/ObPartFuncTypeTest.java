/*
 * Checks how partition-function codes and names, and column type codes, resolve to enum constants.
 * With the flag true, code 6 comes back as an ObPartFuncTypeV4 constant; with it false, the old
 * numbering applies. Unmatched input behaves differently by path: null on the V4 path, UNKNOWN on
 * the old path and in ObObjType.
 */
package com.veldevel.partition.calculator.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ObPartFuncTypeTest {

    @Test
    void lookupsInBothNumberings() {
        // The same code 6 gives LIST_COLUMNS here but KEY_V2 on the next line, so passing the
        // wrong flag yields a wrong kind rather than an error.
        assertEquals(ObPartFuncTypeV4.LIST_COLUMNS, ObPartFuncType.getObPartFuncType(6, true));
        assertEquals(ObPartFuncTypeOld.KEY_V2, ObPartFuncType.getObPartFuncType(6, false));
        assertEquals(ObPartFuncTypeOld.LIST_COLUMNS, ObPartFuncType.getObPartFuncType(7, false));
        // Lookup by name works on the old numbering; "hash_v2" resolves in lower case.
        assertEquals(ObPartFuncTypeOld.HASH_V2, ObPartFuncType.getObPartFuncType("hash_v2", false));
        // An unmatched code gives null with the flag true but UNKNOWN with it false, so callers
        // must handle both outcomes.
        assertNull(ObPartFuncType.getObPartFuncType(42, true));
        assertEquals(ObPartFuncTypeOld.UNKNOWN, ObPartFuncType.getObPartFuncType(42, false));
        assertEquals(ObPartFuncTypeOld.UNKNOWN, ObPartFuncType.getObPartFuncType("interval", false));
    }

    @Test
    void oldKindsAreClassified() {
        assertTrue(ObPartFuncTypeOld.RANGE_COLUMNS.isRangePart());
        assertTrue(ObPartFuncTypeOld.LIST_COLUMNS.isListPart());
        assertTrue(ObPartFuncTypeOld.HASH_V2.isHashPart());
        assertTrue(ObPartFuncTypeOld.KEY_IMPLICIT_V2.isKeyPart() && ObPartFuncTypeOld.KEY_V3.isKeyPart());
        ObPartFuncTypeOld unknown = ObPartFuncTypeOld.UNKNOWN;
        // UNKNOWN answers false to all four classifiers, so code that branches on them falls
        // through every branch.
        assertTrue(!unknown.isRangePart() && !unknown.isListPart() && !unknown.isHashPart() && !unknown.isKeyPart());
    }

    @Test
    void columnTypeCodesGiveValueKinds() {
        assertEquals(ObObjType.LONG, ObObjType.getObObjType(5));
        assertEquals(ObObjType.STRING, ObObjType.getObObjType(43));
        assertEquals(ObObjType.DATETIME, ObObjType.getObObjType(21));
        assertEquals(ObObjType.NUMBER, ObObjType.getObObjType(15));
        assertEquals(ObObjType.TIMESTAMPTZ, ObObjType.getObObjType(36));
        assertEquals(ObObjType.INTERVALDS, ObObjType.getObObjType(41));
        // A code with no match gives UNKNOWN rather than null.
        assertEquals(ObObjType.UNKNOWN, ObObjType.getObObjType(999));
    }
}
