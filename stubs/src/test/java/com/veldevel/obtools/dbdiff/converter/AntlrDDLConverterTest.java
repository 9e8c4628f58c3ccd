package com.veldevel.obtools.dbdiff.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.obtools.dbdiff.compare.result.ObjectDefine;
import com.veldevel.obtools.dbdiff.configure.Configure;
import com.veldevel.obtools.dbdiff.configure.Global;
import com.veldevel.obtools.dbdiff.enums.DbType;
import com.veldevel.obtools.dbdiff.enums.ObjectType;
import com.veldevel.obtools.dbdiff.exception.AntlrGrammarException;
import com.veldevel.obtools.dbdiff.exception.ConvertFailException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs against the MariaDB of stubs/mariadb.sh (settings: mariadb.host/port/user/password). */
class AntlrDDLConverterTest {
    private static final String DB = "it_jdbc_dbdiff";

    private final AntlrDDLConverter converter = new AntlrDDLConverter(
            new Configure(Global.newInstance(), DbType.MYSQL_57, "src"),
            new Configure(Global.newInstance(), DbType.valueOf("MYSQL", "4.0.0.0"), "dst"));

    private static String setting(String property, String env, String fallback) {
        return System.getProperty(property, System.getenv().getOrDefault(env, fallback));
    }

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
        List<ObjectDefine> defines = converter.convert(ddl, ObjectType.TABLE);
        assertEquals(1, defines.size());

        String url = "jdbc:mariadb://" + setting("mariadb.host", "MARIADB_HOST", "127.0.0.1") + ":"
                + setting("mariadb.port", "MARIADB_PORT", "3306") + "/";
        try (Connection conn = DriverManager.getConnection(url, setting("mariadb.user", "MARIADB_USER", "test"),
                setting("mariadb.password", "MARIADB_PASSWORD", "test"));
             Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE DATABASE IF NOT EXISTS " + DB);
            try {
                stmt.execute("USE " + DB);
                stmt.execute(defines.get(0).getObjectGrammar());
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM information_schema.STATISTICS"
                        + " WHERE TABLE_SCHEMA = '" + DB + "' AND TABLE_NAME = 'orders'");
                rs.next();
                assertEquals(3, rs.getInt(1));
            } finally {
                stmt.execute("DROP DATABASE IF EXISTS " + DB);
            }
        }
    }

    @Test
    void rejectsMalformedDdlAndOtherObjects() {
        assertThrows(AntlrGrammarException.class,
                () -> converter.convert("CREATE TABLE t (id int,, KEY)", ObjectType.TABLE));
        assertThrows(ConvertFailException.class,
                () -> converter.convert("CREATE VIEW v AS SELECT 1", ObjectType.TABLE));
    }
}
