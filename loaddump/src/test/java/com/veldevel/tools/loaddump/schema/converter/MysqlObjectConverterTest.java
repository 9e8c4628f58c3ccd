/*
 * Converts a mysqldump-style CREATE TABLE with a converter configured for a mysql57 source dialect
 * and a MySQL-mode target, then runs the result on a MariaDB database. The test checks that the
 * statement executes and that the table keeps its three indexes. A second test checks that bad
 * syntax raises the grammar exception with a positioned root-cause message, and that two
 * statements in one call are refused.
 */
package com.veldevel.tools.loaddump.schema.converter;

import static com.veldevel.tools.loaddump.MariaDb.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.obtools.dbdiff.enums.DbType;
import com.veldevel.obtools.dbdiff.enums.ObjectType;
import com.veldevel.obtools.dbdiff.exception.AntlrGrammarException;
import com.veldevel.tools.loaddump.common.enums.CompatMode;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * A third-party mysqldump CREATE TABLE converted as a --mix --compat-mode load converts it, run on
 * the MariaDB of stubs/mariadb.sh (settings: mariadb.host/port/user/password).
 */
class MysqlObjectConverterTest {
    /**
     * A scratch database created for the DDL run. The finally block drops it even when the
     * statement or an assertion fails.
     */
    private static final String DB = "it_tests34_converter";

    // The source dialect from --compat-mode, the target from the server mode, as the schema reader builds them.
    private final MysqlObjectConverter converter = new MysqlObjectConverter(CompatMode.of("mysql57").getDbType(),
            DbType.valueOf(ServerMode.MYSQL.name(), "4.2.1.0"));

    @Test
    void mysqldumpTableConvertsToDdlThatRuns() throws Exception {
        String ddl = "CREATE TABLE `orders` (\n"
                + "  `id` bigint(20) unsigned NOT NULL AUTO_INCREMENT,\n"
                + "  `code` varchar(32) COLLATE utf8mb4_bin NOT NULL DEFAULT '',\n"
                + "  `created` datetime DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  UNIQUE KEY `uk_code` (`code`),\n"
                + "  KEY `idx_created` (`created`) USING BTREE\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=42 DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin "
                + "ROW_FORMAT=DYNAMIC COMMENT='orders'";
        String converted = converter.convert(ddl, ObjectType.TABLE);

        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS lets the test reuse a database left behind if a previous drop did not
            // happen.
            stmt.execute("CREATE DATABASE IF NOT EXISTS " + DB);
            try {
                stmt.execute("USE " + DB);
                stmt.execute(converted);
                // STATISTICS has one row per indexed column. The primary key, uk_code and
                // idx_created each cover one column, which gives a count of 3.
                try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM information_schema.STATISTICS"
                        + " WHERE TABLE_SCHEMA = '" + DB + "' AND TABLE_NAME = 'orders'")) {
                    rs.next();
                    assertEquals(3, rs.getInt(1));
                }
            } finally {
                stmt.execute("DROP DATABASE IF EXISTS " + DB);
            }
        }
    }

    @Test
    void malformedOrSeveralStatementsFail() {
        AntlrGrammarException e = assertThrows(AntlrGrammarException.class,
                () -> converter.convert("CREATE TABLE t (id int,, KEY)", ObjectType.TABLE));
        // The schema reader reports the root cause's message: the parser's, with the bad token's place.
        String reported = ExceptionUtils.getRootCauseMessage(e);
        // The place of the bad token must appear in the root-cause message, not just the exception
        // type.
        assertTrue(reported.contains("line 1, column 24"), reported);
        // Two statements in one input raise IllegalStateException rather than a grammar error.
        assertThrows(IllegalStateException.class,
                () -> converter.convert("CREATE TABLE a (id int); CREATE TABLE b (id int)", ObjectType.TABLE));
    }
}
