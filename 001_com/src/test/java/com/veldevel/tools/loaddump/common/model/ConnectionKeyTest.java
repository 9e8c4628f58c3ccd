package com.veldevel.tools.loaddump.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.metadata.MetadataProviderV4;
import com.veldevel.tools.loaddump.jdbc.JdbcTemplate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Runs against the MariaDB of stubs/mariadb.sh (settings: mariadb.host/port/user/password). */
class ConnectionKeyTest {
    private static final String DB = "it_dups_session";
    private static final String HOST = setting("mariadb.host", "MARIADB_HOST", "127.0.0.1");
    private static final String PORT = setting("mariadb.port", "MARIADB_PORT", "3306");
    private static final String USER = setting("mariadb.user", "MARIADB_USER", "test");
    private static final String PASSWORD = setting("mariadb.password", "MARIADB_PASSWORD", "test");

    private static String setting(String property, String env, String fallback) {
        return System.getProperty(property, System.getenv().getOrDefault(env, fallback));
    }

    private static void execute(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:oceanbase://" + HOST + ":" + PORT + "/", USER,
                PASSWORD); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Test
    void buildOpensMysqlModeSessionWithV4ProviderAndBusinessPool() throws Exception {
        execute("CREATE DATABASE IF NOT EXISTS " + DB);
        System.setProperty("veldevel.jdbc.serverVersion", "4.2.1.0");
        try {
            ConnectionKey key = new ConnectionKey.Builder().host(HOST).port(PORT).tenant("t1").cluster("c1")
                    .username(USER).connectUsername(USER).password(PASSWORD).database(DB).connectDatabase(DB)
                    .concurrency(2).sessionConfig(new SessionConfig()).build();
            assertEquals(ServerMode.MYSQL, key.getServerMode());
            assertEquals("4.2.1.0", key.getServerMode().getVersion());
            assertInstanceOf(MetadataProviderV4.class, key.getMetadataProvider());

            SessionManager session = key.getSessionManager();
            assertFalse(session.isSupportSys());
            assertEquals(DB, new JdbcTemplate(session).query("select database()",
                    rs -> rs.next() ? rs.getString(1) : null));
            session.close();
            session.destroy();
            assertTrue(session.isClosed());
        } finally {
            System.clearProperty("veldevel.jdbc.serverVersion");
            execute("DROP DATABASE IF EXISTS " + DB);
        }
    }
}
