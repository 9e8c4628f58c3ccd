package com.veldevel.tools.loaddump.common.model;

import static com.veldevel.tools.loaddump.MariaDb.HOST;
import static com.veldevel.tools.loaddump.MariaDb.PASSWORD;
import static com.veldevel.tools.loaddump.MariaDb.PORT;
import static com.veldevel.tools.loaddump.MariaDb.USER;
import static com.veldevel.tools.loaddump.MariaDb.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.metadata.MetadataProviderV4;
import com.veldevel.tools.loaddump.jdbc.JdbcTemplate;

import org.junit.jupiter.api.Test;

/** Runs against the MariaDB of stubs/mariadb.sh (settings: mariadb.host/port/user/password). */
class ConnectionKeyTest {
    private static final String DB = "it_dups_session";

    @Test
    void buildOpensMysqlModeSessionWithV4ProviderAndBusinessPool() throws Exception {
        // IF NOT EXISTS allows for a database left behind by a run that failed.
        execute("CREATE DATABASE IF NOT EXISTS " + DB);
        // The version the key reports comes from this property, not from the MariaDB server. It is
        // cleared afterwards for other tests.
        System.setProperty("veldevel.jdbc.serverVersion", "4.2.1.0");
        try {
            ConnectionKey key = new ConnectionKey.Builder().host(HOST).port(PORT).tenant("t1").cluster("c1")
                    .username(USER).connectUsername(USER).password(PASSWORD).database(DB).connectDatabase(DB)
                    .concurrency(2).sessionConfig(new SessionConfig()).build();
            assertEquals(ServerMode.MYSQL, key.getServerMode());
            assertEquals("4.2.1.0", key.getServerMode().getVersion());
            // The V4 metadata provider follows from version 4.2.1.0.
            assertInstanceOf(MetadataProviderV4.class, key.getMetadataProvider());

            SessionManager session = key.getSessionManager();
            // The session has no sys connection.
            assertFalse(session.isSupportSys());
            // The connection must be open in the given database.
            assertEquals(DB, new JdbcTemplate(session).query("select database()",
                    rs -> rs.next() ? rs.getString(1) : null));
            // The session is closed and then destroyed; after that it must report closed.
            session.close();
            session.destroy();
            assertTrue(session.isClosed());
        } finally {
            System.clearProperty("veldevel.jdbc.serverVersion");
            // The database is dropped even when an assertion fails.
            execute("DROP DATABASE IF EXISTS " + DB);
        }
    }
}
