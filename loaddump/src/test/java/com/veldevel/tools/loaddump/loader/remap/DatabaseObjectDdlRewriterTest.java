/*
 * Checks that DatabaseObjectDdlRewriter, built from a single "source:target" database rule, puts
 * the target name in place of the source where it qualifies an object. The MySQL cases keep string
 * literals, comments, unqualified names and a column named like the source as they are. The Oracle
 * case also covers synonyms, grants and an alias that shares the owner's name.
 */
package com.veldevel.tools.loaddump.loader.remap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.RemapOptions;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRestorePlan;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class DatabaseObjectDdlRewriterTest {

    /**
     * The rule is "source:target", and the target is also passed to the restore plan.
     */
    private static DatabaseObjectDdlRewriter rewriter(ServerMode mode, String source, String target) {
        return new DatabaseObjectDdlRewriter(DatabaseRestorePlan.forRemap(
                RemapOptions.forDatabase(Collections.singletonList(source + ":" + target)), mode, target));
    }

    @Test
    void mysqlDumpDdlGetsTheTargetDatabaseOutsideStringsAndComments() {
        DatabaseObjectDdlRewriter rewriter = rewriter(ServerMode.MYSQL, "src", "tgt");

        // Both the table's qualifier and the foreign key's REFERENCES qualifier change, while the
        // COMMENT literal keeps "src.customers".
        assertEquals("CREATE TABLE `tgt`.`orders` (`cid` int, CONSTRAINT `fk` FOREIGN KEY (`cid`) "
                        + "REFERENCES `tgt`.`customers` (`id`)) COMMENT 'src.customers'",
                rewriter.rewrite("CREATE TABLE `src`.`orders` (`cid` int, CONSTRAINT `fk` FOREIGN KEY (`cid`) "
                        + "REFERENCES `src`.`customers` (`id`)) COMMENT 'src.customers'"));
        assertEquals("CREATE INDEX `idx` ON `tgt`.`orders` (`cid`)",
                rewriter.rewrite("CREATE INDEX `idx` ON `src`.`orders` (`cid`)"));
        // The DEFINER, a column named `src`, the alias qualifier `o` and the block comment all
        // stay; only qualifiers naming the source database change.
        assertEquals("CREATE ALGORITHM=UNDEFINED DEFINER=`root`@`%` VIEW `tgt`.`v` AS select "
                        + "`tgt`.`orders`.`cid` AS `cid`, `o`.`src` from `tgt`.`orders` `o` /* src.x */",
                rewriter.rewrite("CREATE ALGORITHM=UNDEFINED DEFINER=`root`@`%` VIEW `src`.`v` AS select "
                        + "`src`.`orders`.`cid` AS `cid`, `o`.`src` from `src`.`orders` `o` /* src.x */"));
        // In MySQL a double-quoted "src.t" is a string, and it stays, as do the -- comment and the
        // unqualified f(x).
        assertEquals("CREATE DEFINER=`root`@`%` PROCEDURE `tgt`.`p`(IN x int) "
                        + "SELECT `tgt`.`f`(x), f(x), \"src.t\" FROM `tgt`.`orders` -- src.t\n",
                rewriter.rewrite("CREATE DEFINER=`root`@`%` PROCEDURE `src`.`p`(IN x int) "
                        + "SELECT `src`.`f`(x), f(x), \"src.t\" FROM `src`.`orders` -- src.t\n"));
    }

    @Test
    void mysqlProcedureBodyGoesThroughThePlGrammar() {
        DatabaseObjectDdlRewriter rewriter = rewriter(ServerMode.MYSQL, "src", "tgt");

        // Qualified names inside BEGIN…END statements are rewritten as well as the procedure's own
        // name.
        assertEquals("CREATE PROCEDURE `tgt`.`p`() BEGIN DECLARE n int; SET n = `tgt`.`f`(1); "
                        + "INSERT INTO `tgt`.`t` VALUES (n); END",
                rewriter.rewrite("CREATE PROCEDURE `src`.`p`() BEGIN DECLARE n int; SET n = `src`.`f`(1); "
                        + "INSERT INTO `src`.`t` VALUES (n); END"));
    }

    @Test
    void oracleSynonymGrantAndOwnerNotHiddenByAnAlias() {
        // The Oracle names are uppercase and double-quoted, as in Oracle DDL.
        DatabaseObjectDdlRewriter rewriter = rewriter(ServerMode.ORACLE, "SRC", "TGT");

        assertEquals("CREATE OR REPLACE SYNONYM \"TGT\".\"S\" FOR \"TGT\".\"T\"",
                rewriter.rewrite("CREATE OR REPLACE SYNONYM \"SRC\".\"S\" FOR \"SRC\".\"T\""));
        // Only the object's owner changes; the grantee U1 is left alone.
        assertEquals("GRANT SELECT ON \"TGT\".\"T\" TO U1",
                rewriter.rewrite("GRANT SELECT ON \"SRC\".\"T\" TO U1"));
        // SRC.A.B names the alias SRC in the query, SRC.SEQ.NEXTVAL outside it the owner.
        assertEquals("CREATE VIEW \"TGT\".\"V\" AS SELECT \"TGT\".SEQ.NEXTVAL, "
                        + "(SELECT SRC.A.B FROM \"TGT\".\"T\" SRC) FROM DUAL",
                rewriter.rewrite("CREATE VIEW \"SRC\".\"V\" AS SELECT SRC.SEQ.NEXTVAL, "
                        + "(SELECT SRC.A.B FROM \"SRC\".\"T\" SRC) FROM DUAL"));
    }
}
