/*
 * Connects tests to a MariaDB server whose address and account come from settings, and recreates
 * or drops whole databases on it. Each helper opens its own connection and closes it when done.
 */
package com.veldevel.tools.migrator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** The MariaDB of stubs/mariadb.sh (settings: mariadb.host/port/user/password). */
public final class MariaDb {
    public static final String HOST = setting("mariadb.host", "MARIADB_HOST", "127.0.0.1");
    public static final String PORT = setting("mariadb.port", "MARIADB_PORT", "3306");
    public static final String USER = setting("mariadb.user", "MARIADB_USER", "test");
    public static final String PASSWORD = setting("mariadb.password", "MARIADB_PASSWORD", "test");

    private MariaDb() {
    }

    /**
     * A system property wins over the environment variable, and that variable wins over the
     * fallback. For example, with mariadb.port unset and MARIADB_PORT set to 3307, PORT is "3307".
     */
    private static String setting(String property, String env, String fallback) {
        return System.getProperty(property, System.getenv().getOrDefault(env, fallback));
    }

    public static Connection connect(String database) throws SQLException {
        // The database is appended after the slash; an empty name leaves the connection without a
        // default database.
        return DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + database, USER, PASSWORD);
    }

    /** Recreates the database and runs the statements in it. */
    public static void createDatabase(String database, String... statements) throws SQLException {
        // The database is named in the SQL without quotes, so it must be a plain identifier.
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // Dropping first means each run starts from an empty database, even after a failed
            // run.
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
            // USE makes the caller's statements run in the new database, because the connection
            // was opened without one.
            statement.execute("USE " + database);
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    public static void dropDatabase(String database) throws SQLException {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + database);
        }
    }
}
