package com.veldevel.tools.loaddump;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** The MariaDB of stubs/mariadb.sh for tests (settings mariadb.host/port/user/password). */
public final class MariaDb {
    /**
     * Each setting is read from a system property first, then from the environment variable, then
     * from the fallback.
     */
    public static final String HOST = setting("mariadb.host", "MARIADB_HOST", "127.0.0.1");
    public static final String PORT = setting("mariadb.port", "MARIADB_PORT", "3306");
    public static final String USER = setting("mariadb.user", "MARIADB_USER", "test");
    public static final String PASSWORD = setting("mariadb.password", "MARIADB_PASSWORD", "test");

    private static String setting(String property, String env, String fallback) {
        return System.getProperty(property, System.getenv().getOrDefault(env, fallback));
    }

    /** The command line options that connect to this MariaDB, followed by more. */
    public static String[] args(String... more) {
        // The connection options come first, so options in more can follow them; the password goes
        // as a separate argument after -p.
        return concat(new String[] {"-h", HOST, "-P", PORT, "-u", USER, "-p", PASSWORD}, more);
    }

    /** The options followed by more. */
    public static String[] concat(String[] options, String... more) {
        return Stream.concat(Arrays.stream(options), Arrays.stream(more)).toArray(String[]::new);
    }

    public static Connection connect() throws Exception {
        return connect("");
    }

    /** A connection whose current database is db. */
    public static Connection connect(String db) throws Exception {
        // DriverManager picks the driver by the URL scheme, so a driver for this scheme must be on
        // the test class path.
        return DriverManager.getConnection("jdbc:oceanbase://" + HOST + ":" + PORT + "/" + db, USER, PASSWORD);
    }

    /** Runs the statements in turn on one connection. */
    public static void execute(String... sqls) throws Exception {
        // All statements share one connection, so a USE or session setting carries over to the
        // next statement. A failing statement throws, and the rest do not run.
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
        }
    }

    /** The rows of a query in database db, a row's values joined by '|'. */
    public static List<String> rows(String db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            // USE on the same connection makes the unqualified table names in sql resolve in db.
            // db is concatenated unquoted, so it must be a plain identifier.
            stmt.execute("USE " + db);
            try (ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    List<String> values = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // Columns are numbered from 1. An SQL NULL comes back as null, which
                        // String.join writes as "null", as in "2|b b|null".
                        values.add(rs.getString(i));
                    }
                    rows.add(String.join("|", values));
                }
            }
        }
        return rows;
    }
}
