/*
 * Checks that DatabaseRootDdlProcessor splits a database schema file into statements without their
 * trailing ";\n". It renames the source database, or the Oracle user and every grant naming it, to
 * the target. A file declaring any other database is rejected with IllegalArgumentException.
 */
package com.veldevel.tools.loaddump.loader.remap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.RemapOptions;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRestorePlan;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRootDdlProcessor;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class DatabaseRootDdlProcessorTest {

    /**
     * This builds the same remap plan as the object rewriter test: one "source:target" database
     * rule.
     */
    private static DatabaseRootDdlProcessor processor(ServerMode mode, String source, String target) {
        return new DatabaseRootDdlProcessor(DatabaseRestorePlan.forRemap(
                RemapOptions.forDatabase(Collections.singletonList(source + ":" + target)), mode, target));
    }

    @Test
    void mysqlCreateDatabaseIsRenamed() {
        // One statement comes back without its ";\n", and the character set and collation clauses
        // are kept.
        assertEquals(Collections.singletonList(
                        "CREATE DATABASE `tgt` DEFAULT CHARACTER SET = utf8mb4 DEFAULT COLLATE = utf8mb4_bin"),
                processor(ServerMode.MYSQL, "src", "tgt").process(
                        "CREATE DATABASE `src` DEFAULT CHARACTER SET = utf8mb4 DEFAULT COLLATE = utf8mb4_bin;\n"));
    }

    @Test
    void oracleUserAndItsGrantsAreRenamed() {
        // The source user appears quoted, bare and single-quoted. Each form must become "TGT"
        // double-quoted, while the password value, the OTHER schema and role R1 stay as they are.
        String ddl = "CREATE USER \"SRC\" IDENTIFIED BY VALUES \"pwd\";\n"
                + "GRANT CREATE SESSION TO SRC WITH ADMIN OPTION;\n"
                + "GRANT SELECT ON \"SRC\".\"T\" TO 'SRC' WITH GRANT OPTION;\n"
                + "GRANT UPDATE (\"C\") ON \"OTHER\".\"T\" TO SRC;\n"
                + "ALTER USER SRC DEFAULT ROLE R1;\n";

        assertEquals(Arrays.asList("CREATE USER \"TGT\" IDENTIFIED BY VALUES \"pwd\"",
                        "GRANT CREATE SESSION TO \"TGT\" WITH ADMIN OPTION",
                        "GRANT SELECT ON \"TGT\".\"T\" TO \"TGT\" WITH GRANT OPTION",
                        "GRANT UPDATE (\"C\") ON \"OTHER\".\"T\" TO \"TGT\"",
                        "ALTER USER \"TGT\" DEFAULT ROLE R1"),
                processor(ServerMode.ORACLE, "SRC", "TGT").process(ddl));
    }

    @Test
    void rejectsAFileOfAnotherDatabase() {
        // The file names `other` rather than the source `src`, so processing must fail even with
        // IF NOT EXISTS present.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> processor(ServerMode.MYSQL, "src", "tgt").process("CREATE DATABASE IF NOT EXISTS `other`;"));
        assertTrue(e.getMessage().startsWith("Database schema file declares 'other'"));
    }
}
