/*
 * Builds a fresh database holding hash, range, list and unpartitioned tables, then reads each
 * table's entry through TableEntryHelper over a jdbc:oceanbase connection. For each sample row, it
 * checks that the id ObPartIdCalculator computes maps to the partition MariaDB's EXPLAIN
 * PARTITIONS reports. It also checks that an unpartitioned table yields id 0 and that a missing
 * table yields a null entry.
 */
package com.veldevel.partition.calculator.helper;

import static com.veldevel.partition.calculator.helper.TableEntryExtractorTest.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.enums.ObServerMode;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Table entries read through the stand-in driver from the proxy views of the stand-in's fixture
 * (stubs/mariadb.sh), against the partition MariaDB itself puts a row in.
 */
class StandInProxyViewsTest {

    /**
     * Shared by the DDL, the entry keys and the EXPLAIN queries, so all three look at the same
     * tables.
     */
    private static final String DB = "it_i42_proxy_views";

    @Test
    void calculatorPutsRowsWhereMariaDbDoes() throws Exception {
        // Host, port, user and password come from TableEntryExtractorTest.setting, so both tests
        // reach the same server.
        try (Connection conn = DriverManager.getConnection("jdbc:oceanbase://" + setting("host", "127.0.0.1") + ":"
                + setting("port", "3306") + "/", setting("user", "test"), setting("password", "test"));
             Statement st = conn.createStatement()) {
            // Dropping first lets a rerun start clean after an earlier run failed before the final
            // drop.
            st.execute("DROP DATABASE IF EXISTS " + DB);
            st.execute("CREATE DATABASE " + DB);
            st.execute("CREATE TABLE " + DB + ".t_hash (c VARCHAR(8), id INT) PARTITION BY HASH(id) PARTITIONS 4");
            st.execute("CREATE TABLE " + DB + ".t_range (id INT, d DATETIME) PARTITION BY RANGE (TO_DAYS(d)) ("
                    + "PARTITION p0 VALUES LESS THAN (TO_DAYS('2020-01-01')), PARTITION p1 VALUES LESS THAN "
                    + "(TO_DAYS('2021-01-01')), PARTITION p2 VALUES LESS THAN MAXVALUE)");
            st.execute("CREATE TABLE " + DB + ".t_list (id INT, r INT) PARTITION BY LIST (r) ("
                    + "PARTITION pa VALUES IN (1, 2), PARTITION pb VALUES IN (3), PARTITION pc VALUES IN (4, 5))");
            st.execute("CREATE TABLE " + DB + ".t_plain (id INT)");
            // Each row holds the table, the first column and its value, then the second column and
            // its value. The range rows straddle the strict LESS THAN bound: 2019-12-31 23:00
            // should fall in p0, 2020-01-01 00:00 in p1, and 2024 in p2 (MAXVALUE). The hash row
            // with -5 covers a negative key.
            String[][] rows = {{"t_hash", "c", "x", "id", "7"}, {"t_hash", "c", "y", "id", "-5"},
                {"t_range", "id", "1", "d", "2019-12-31 23:00:00"}, {"t_range", "id", "1", "d", "2020-01-01 00:00:00"},
                {"t_range", "id", "1", "d", "2024-05-01 00:00:00"}, {"t_list", "id", "1", "r", "3"},
                {"t_list", "id", "1", "r", "5"}};
            for (String[] row : rows) {
                TableEntry entry = queryTableEntry(conn, row[0]);
                // Both values are passed as strings, so the calculator has to convert them to the
                // column types itself.
                Long id = new ObPartIdCalculator(entry).calculatePartId(new Object[] {row[2], row[4]});
                // The id maps to a set of names, and the expected set holds exactly EXPLAIN's
                // partitions text, so that text must name a single partition. The joined row
                // serves as the failure message.
                assertEquals(Set.of(partitionOf(conn, row)), entry.getPartIdNameMap().get(id), String.join(" ", row));
            }
            // A table without partitions maps any row to id 0.
            assertEquals(0L, new ObPartIdCalculator(queryTableEntry(conn, "t_plain")).calculatePartId(new Object[] {"1"}));
            // A table that does not exist yields a null entry rather than an exception.
            assertNull(queryTableEntry(conn, "t_missing"));
            // Runs only when every assertion passed; otherwise the database is left behind for the
            // next run's drop at the start.
            st.execute("DROP DATABASE " + DB);
        }
    }

    /**
     * Cluster "c" and tenant "t1" are fixed; only DB and the table name vary between lookups.
     */
    private static TableEntry queryTableEntry(Connection conn, String table) throws Exception {
        // the version the stand-in driver reports
        return TableEntryHelper.queryTableEntry(conn, new TableEntryKey("c", "t1", DB, table,
                ObServerMode.fromMySql("4.0.0.0")));
    }

    /** The one partition MariaDB's pruning leaves for the row's values. */
    private static String partitionOf(Connection conn, String[] row) throws Exception {
        // Both values are bound as strings, so MariaDB converts them to the column types before
        // pruning.
        try (PreparedStatement ps = conn.prepareStatement("EXPLAIN PARTITIONS SELECT * FROM " + DB + "." + row[0]
                + " WHERE " + row[1] + " = ? AND " + row[3] + " = ?")) {
            ps.setString(1, row[2]);
            ps.setString(2, row[4]);
            try (ResultSet rs = ps.executeQuery()) {
                // The pruned partition name is read from the partitions column of the first
                // EXPLAIN row.
                rs.next();
                return rs.getString("partitions");
            }
        }
    }
}
