package com.veldevel.tools.loaddump.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DbTypeTest {

    @Test
    void serverTypeComparesWithTheVersionMarks() {
        DbType v4210 = DbType.valueOf("MYSQL", "4.2.1.0");
        assertTrue(v4210.isMySqlType());
        // valueOf keeps the mode's type whatever version is given.
        assertEquals(DbType.OBMYSQL_14.getType(), v4210.getType());
        assertFalse(v4210.isPrior(DbType.OBMYSQL_4100));
        assertTrue(DbType.valueOf("MYSQL", "4.0.0.0").isPrior(DbType.OBMYSQL_4100));
        // "4.0" equals "4.0.0.0": prior-from and subsequent-from include the mark itself
        DbType v40 = DbType.valueOf("MYSQL", "4.0.0.0");
        assertFalse(v40.isPrior(DbType.OBMYSQL_40));
        assertTrue(DbType.OBMYSQL_40.isPriorFrom(v40));
        assertFalse(DbType.OBMYSQL_40.isSubsequent(v40));
        // 2.2.71 is newer than 2.2.7
        assertFalse(DbType.valueOf("MYSQL", "2.2.71").isPrior(DbType.OBMYSQL_2271));
        assertTrue(DbType.valueOf("MYSQL", "2.2.7").isPrior(DbType.OBMYSQL_2271));

        DbType oracle = DbType.valueOf("ORACLE", "2.2.50");
        assertFalse(oracle.isMySqlType());
        assertEquals(DbType.OBORACLE_22.getType(), oracle.getType());
        // isSubsequentFrom includes the mark itself: 2.2.50 against OBORACLE_2250.
        assertTrue(DbType.OBORACLE_2250.isSubsequentFrom(oracle));
        // The 2230 mark is not newer than 2.2.50, but the 40 mark is.
        assertFalse(DbType.OBORACLE_2230.isSubsequent(oracle));
        assertTrue(DbType.OBORACLE_40.isSubsequent(oracle));
        // A missing version fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DbType.valueOf("ORACLE", null));
    }
}
