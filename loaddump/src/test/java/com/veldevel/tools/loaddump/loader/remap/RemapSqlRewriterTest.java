/*
 * Checks that RemapSqlRewriter moves a table's DDL to the schema and name that a RemapPlan routes
 * it to. Table references follow their own routes, and the referenced tables are reported back.
 * The plan is built from one table rule and a target schema, and prepare receives every known
 * table before any route or rewrite.
 */
package com.veldevel.tools.loaddump.loader.remap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.RemapOptions;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class RemapSqlRewriterTest {

    /**
     * Builds a schema-qualified object id from two raw names.
     */
    private static RemapObjectId id(String schema, String name) {
        return new RemapObjectId(new RemapObjectId.Identifier(schema), new RemapObjectId.Identifier(name));
    }

    /**
     * prepare runs here so that routeTable and rewrite in each test always see a prepared plan.
     */
    private static RemapPlan plan(ServerMode mode, String rule, String targetSchema, RemapObjectId... tables) {
        RemapPlan plan = RemapPlan.create(RemapOptions.forTables(Collections.singletonList(rule)), mode, targetSchema);
        plan.prepare(Arrays.asList(tables));
        return plan;
    }

    @Test
    void mysqlTableMovesToTargetAndItsForeignKeyTargetFollows() {
        RemapObjectId orders = id("src", "orders");
        RemapObjectId customers = id("src", "customers");
        // The rule renames src.orders to orders2, and customers has no rule of its own; both land
        // in schema tgt.
        RemapPlan plan = plan(ServerMode.MYSQL, "src.orders:orders2", "tgt", orders, customers);
        String ddl = "CREATE TABLE `orders` (\n  `id` int(11) NOT NULL,\n  `cid` int(11) DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n  KEY `idx_cid` (`cid`) BLOCK_SIZE 16384 LOCAL,\n"
                + "  CONSTRAINT `fk_c` FOREIGN KEY (`cid`) REFERENCES `src`.`customers` (`id`) ON DELETE CASCADE\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT 'src.customers'";

        RemapSqlRewriter.RewriteResult result =
                new RemapSqlRewriter(plan).rewrite(ddl, orders, plan.routeTable(orders));

        // Only the table name and the REFERENCES schema change. The index options, the engine
        // clause and the 'src.customers' comment stay the same.
        assertEquals(ddl.replace("TABLE `orders`", "TABLE `tgt`.`orders2`")
                .replace("REFERENCES `src`.", "REFERENCES `tgt`."), result.getSql());
        // The foreign key's target is reported so it can be handled along with the table.
        assertEquals(Collections.singleton(customers), result.getReferencedTables());
        // A double-quoted name is read again with ANSI quotes after the first attempt fails.
        assertEquals("CREATE TABLE `tgt`.`orders2` (id int)", new RemapSqlRewriter(plan)
                .rewrite("CREATE TABLE \"orders\" (id int)", orders, plan.routeTable(orders)).getSql());
    }

    @Test
    void oracleIndexAndColumnCommentFollowTheirTable() {
        RemapObjectId table = id("SRC", "T");
        RemapPlan plan = plan(ServerMode.ORACLE, "SRC.T:T2", "TGT", table);
        RemapSqlRewriter rewriter = new RemapSqlRewriter(plan);

        // Both the index's schema and the table it is on move to TGT.T2; the trailing LOCAL is
        // kept.
        assertEquals("CREATE UNIQUE INDEX \"TGT\".\"IDX\" ON \"TGT\".\"T2\" (\"C\") LOCAL",
                rewriter.rewrite("CREATE UNIQUE INDEX \"SRC\".\"IDX\" ON \"SRC\".\"T\" (\"C\") LOCAL",
                        table, plan.routeTable(table)).getSql());
        // The column's table is rewritten, but the literal, even with "SRC"."T" and a doubled
        // quote inside it, is not.
        assertEquals("COMMENT ON COLUMN \"TGT\".\"T2\".\"C\" IS 'it''s \"SRC\".\"T\"'",
                rewriter.rewrite("COMMENT ON COLUMN \"SRC\".\"T\".\"C\" IS 'it''s \"SRC\".\"T\"'",
                        table, plan.routeTable(table)).getSql());
    }

    @Test
    void rejectsOtherStatementsAndSyntaxErrors() {
        RemapObjectId table = id("src", "t");
        // The rule "t:t2" has no schema part.
        RemapSqlRewriter rewriter = new RemapSqlRewriter(plan(ServerMode.MYSQL, "t:t2", "tgt", table));

        // A view is not a statement this rewriter accepts, so it is rejected with a fixed message
        // prefix.
        IllegalArgumentException unsupported = assertThrows(IllegalArgumentException.class,
                () -> rewriter.rewrite("CREATE VIEW `v` AS SELECT * FROM `t`", table, table));
        assertTrue(unsupported.getMessage().startsWith("Unsupported Remap DDL statement"));
        // The missing closing parenthesis makes parsing fail, which is reported as
        // IllegalArgumentException too.
        IllegalArgumentException broken = assertThrows(IllegalArgumentException.class,
                () -> rewriter.rewrite("CREATE TABLE `t` (`id` int", table, table));
        assertTrue(broken.getMessage().startsWith("OceanBase DDL parse failed"));
    }
}
