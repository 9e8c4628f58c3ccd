/*
 * Loads partition_views.sql once into a fresh MariaDB database and wraps the raw connection in a
 * dynamic proxy. The proxy rewrites the schema prefix in prepared SQL so that TableEntryHelper and
 * TableEntryExtractor read the fixture tables. The tests read a range table on version 4 and a
 * hash table before version 4, checking partition ids, calculator results and leader addresses.
 * @BeforeAll must build the fixture before any test, and @AfterAll drops it through the proxy.
 */
package com.veldevel.partition.calculator.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.constants.Constants;
import com.veldevel.partition.calculator.enums.ObServerMode;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reads table entries from view-shaped tables on MariaDB (fixture partition_views.sql) and maps
 * rows to their partitions. The extractors' SQL qualifies the views with the schema
 * Constants.OCEANBASE_DATABASE; the connection points that name at this test's own database.
 */
class TableEntryExtractorTest {

    private static final String DATABASE = "it_partition_extractor";
    private static Connection connection;

    /** A MariaDB setting (mariadb.host/port/user/password); StandInProxyViewsTest reads them here too. */
    static String setting(String name, String fallback) {
        String env = System.getenv("MARIADB_" + name.toUpperCase());
        return System.getProperty("mariadb." + name, env == null ? fallback : env);
    }

    @BeforeAll
    static void loadFixture() throws Exception {
        // allowMultiQueries=true is what lets the whole fixture file run as a single execute call
        // below.
        Connection raw = DriverManager.getConnection("jdbc:mariadb://" + setting("host", "127.0.0.1") + ":"
                        + setting("port", "3306") + "/?allowMultiQueries=true",
                setting("user", "test"), setting("password", "test"));
        // Only the statement and the stream are closed here; the raw connection stays open behind
        // the proxy until dropFixture closes it.
        try (Statement statement = raw.createStatement();
             InputStream in = TableEntryExtractorTest.class.getResourceAsStream("/partition_views.sql")) {
            statement.execute("DROP DATABASE IF EXISTS " + DATABASE);
            statement.execute("CREATE DATABASE " + DATABASE);
            statement.execute("USE " + DATABASE);
            // The whole resource is read as UTF-8 and sent as one multi-statement execute against
            // the database selected by USE.
            statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                    // Only prepareStatement SQL is rewritten; every occurrence of the schema name
                    // followed by a dot becomes this test's database. Plain statements such as the
                    // DROP in dropFixture pass through unchanged.
                    if (method.getName().equals("prepareStatement")) {
                        args[0] = ((String) args[0]).replace(Constants.OCEANBASE_DATABASE + ".", DATABASE + ".");
                    }
                    try {
                        // Unwrapping InvocationTargetException makes callers see the driver's own
                        // SQLException. Otherwise the proxy would surface it as an
                        // UndeclaredThrowableException.
                        return method.invoke(raw, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @AfterAll
    static void dropFixture() throws Exception {
        // This runs through the proxy, but createStatement is not rewritten, so the DROP names the
        // database directly.
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE " + DATABASE);
        }
        // The proxy forwards close to the raw connection, which is the only place that connection
        // gets closed.
        connection.close();
    }

    @Test
    void rangeTableOnVersion4() throws Exception {
        TableEntry entry = TableEntryHelper.queryTableEntry(connection,
                new TableEntryKey("c", "t1", "db1", "t_range", ObServerMode.fromMySql("4.2.1.0")));
        // On version 4 the fixture's ids are 200001 and 200002, each mapping to a single partition
        // name.
        assertEquals(Map.of(200001L, Set.of("p0"), 200002L, Set.of("p1")), entry.getPartIdNameMap());

        ObPartIdCalculator calculator = new ObPartIdCalculator(entry);
        // The bound sits at 2020-01-01: 23:59 earlier goes to 200001, and midnight on the day goes
        // to 200002.
        assertEquals(200001L, calculator.calculatePartId(new Object[]{7, "2019-12-31 10:00:00"}));
        assertEquals(200002L, calculator.calculatePartId(new Object[]{7, "2020-01-01 00:00:00"}));

        // Leaders are requested for every id of the entry, and each one comes back as "ip:port".
        Map<Long, String> leaders = new TableEntryExtractor().queryLeaderLocationMap(connection, entry,
                new ArrayList<>(entry.getPartIdNameMap().keySet()), true);
        assertEquals(Map.of(200001L, "127.0.0.1:2881", 200002L, "127.0.0.2:2881"), leaders);
    }

    @Test
    void hashTableBeforeVersion4() throws Exception {
        TableEntry entry = TableEntryHelper.queryTableEntry(connection,
                new TableEntryKey("c", "t1", "db1", "t_hash", ObServerMode.fromMySql("3.2.4.0")));
        // Before version 4 the four hash partitions get ids 0 to 3.
        assertEquals(Set.of(0L, 1L, 2L, 3L), entry.getPartIdNameMap().keySet());
        // A string key is accepted; "1001" hashes to partition 1 of the four.
        assertEquals(1L, new ObPartIdCalculator(entry).calculatePartId(new Object[]{"1001"}));

        // On this version path too, a missing table yields null rather than an exception.
        assertNull(TableEntryHelper.queryTableEntry(connection,
                new TableEntryKey("c", "t1", "db1", "t_missing", ObServerMode.fromMySql("3.2.4.0"))));
    }
}
