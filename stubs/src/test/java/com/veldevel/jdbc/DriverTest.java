package com.veldevel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledStatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the MariaDB of stubs/mariadb.sh (settings: mariadb.host/port/user/password). */
class DriverTest {
    private static final String DB = "it_jdbc_driver";
    private static final String HOST = setting("mariadb.host", "MARIADB_HOST", "127.0.0.1");
    private static final String PORT = setting("mariadb.port", "MARIADB_PORT", "3306");
    private static final String USER = setting("mariadb.user", "MARIADB_USER", "test");
    private static final String PASSWORD = setting("mariadb.password", "MARIADB_PASSWORD", "test");
    private static final String URL = "jdbc:oceanbase://" + HOST + ":" + PORT + "/" + DB;

    static String setting(String property, String env, String fallback) {
        return System.getProperty(property, System.getenv().getOrDefault(env, fallback));
    }

    @BeforeAll
    static void createDatabase() throws Exception {
        execute("jdbc:oceanbase://" + HOST + ":" + PORT + "/", "CREATE DATABASE IF NOT EXISTS " + DB);
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        execute("jdbc:oceanbase://" + HOST + ":" + PORT + "/", "DROP DATABASE IF EXISTS " + DB);
    }

    private static void execute(String url, String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(url, USER, PASSWORD);
             Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Test
    void opensMysqlModeSessionAndPool() throws Exception {
        System.setProperty(StandInSql.VERSION_PROPERTY, "4.2.1.0");
        Map<String, String> variables = new HashMap<>();
        try (Connection conn = DriverManager.getConnection(URL, USER + "@tenant#cluster", PASSWORD);
             PreparedStatement ps = conn.prepareStatement("/*+ hint */ show variables where Variable_name in "
                     + "('version_comment','ob_compatibility_mode','lower_case_table_names')",
                     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
             ResultSet rs = ps.executeQuery()) {
            assertTrue(rs.first());
            rs.beforeFirst();
            while (rs.next()) {
                variables.put(rs.getString(1), rs.getString(2));
            }
        } finally {
            System.clearProperty(StandInSql.VERSION_PROPERTY);
        }
        assertEquals("MYSQL", variables.get("ob_compatibility_mode"));
        assertEquals("4.2.1.0", variables.get("version_comment").split(" ")[1]);
        assertTrue(variables.containsKey("lower_case_table_names"));

        try (DruidDataSource pool = new DruidDataSource()) {
            pool.setUrl(URL);
            pool.setUsername(USER + "@tenant");
            pool.setPassword(PASSWORD);
            pool.setDriverClassName(Driver.class.getName());
            pool.setConnectionInitSqls(Arrays.asList("SET ob_read_consistency = WEAK;",
                    "set @@session.ob_query_timeout=10000000;set session net_read_timeout=77"));
            try (Connection conn = pool.getConnection();
                 Statement stmt = conn.createStatement()) {
                OceanBaseStatement obStmt = (OceanBaseStatement) ((DruidPooledStatement) stmt).getStatement();
                assertEquals(0L, obStmt.executeLargeUpdate("CREATE TABLE t (id INT)"));
                ResultSet rs = stmt.executeQuery("select @@session.net_read_timeout");
                assertTrue(rs.next());
                assertEquals(77, rs.getInt(1));
                rs = stmt.executeQuery("show parameters like 'open_cursors'");
                assertTrue(rs.next());
                assertTrue(rs.getInt("VALUE") > 0);
            }
        }
    }

    @Test
    void abortStopsStreamingResultAndKeepsConnection() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORD);
             PreparedStatement ps = conn.prepareStatement("select a.seq from seq_1_to_100000 a, seq_1_to_1000 b")) {
            ps.setFetchSize(100);
            long start = System.nanoTime();
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            ((JDBC4ResultSet) rs).abort();
            assertTrue(System.nanoTime() - start < 5_000_000_000L, "abort read the rest of the rows");
            assertTrue(rs.isClosed());
            try (Statement stmt = conn.createStatement(); ResultSet one = stmt.executeQuery("select 1")) {
                assertTrue(one.next());
            }
        }
    }
}
