/*
 * Checks that the statement assemblers build the expected dump SELECT text for a table's key
 * ranges, and that MySQL-mode statements read the right rows from a live MariaDB table when bound
 * with each range's keys. The @BeforeAll step creates a range-partitioned table with a two-column
 * key and nine rows. parameter() describes that table in a DumpParameter. run() executes every
 * assembled statement and gathers column n, sorted so that the order across ranges does not
 * matter. Oracle-mode output is only compared as text, because no Oracle server is involved.
 */
package com.veldevel.tools.loaddump.dumper.assembler;

import static com.veldevel.tools.loaddump.MariaDb.connect;
import static com.veldevel.tools.loaddump.MariaDb.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.ColumnInfo;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.Pair;
import com.veldevel.tools.loaddump.common.model.RangeKey;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TableRangeInfo;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dump SELECTs: MySQL mode run on MariaDB (stubs/mariadb.sh; settings mariadb.host/port/user/
 * password), Oracle mode checked as text.
 */
class StatementAssemblerTest {
    /**
     * The schema is dropped and recreated before the tests and dropped again after them.
     */
    private static final String DB = "it_transl_assembler";
    /**
     * The split key as (quoted column, type) pairs. Because b's type is varbinary, the assembler
     * compares b through hex(), as the first test's expected SQL shows.
     */
    private static final List<Pair<String, String>> MYSQL_KEY =
            Arrays.asList(Pair.of("`g`", "int"), Pair.of("`b`", "varbinary"));

    @BeforeAll
    static void createTable() throws Exception {
        // Partition p0 holds only g = 1, and p1 holds g = 2 and 3, so a read of p1 alone yields n
        // = 21..23 and 31..33.
        execute("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".t (g int, b varbinary(4), n int, PRIMARY KEY (g, b)) PARTITION BY RANGE (g)"
                        + " (PARTITION p0 VALUES LESS THAN (2), PARTITION p1 VALUES LESS THAN MAXVALUE)",
                // g 1..3 times b 01, 0a, ff: n = 10 * g + 1..3
                "INSERT INTO " + DB + ".t VALUES (1, x'01', 11), (1, x'0a', 12), (1, x'ff', 13), (2, x'01', 21),"
                        + " (2, x'0a', 22), (2, x'ff', 23), (3, x'01', 31), (3, x'0a', 32), (3, x'ff', 33)");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        execute("DROP DATABASE IF EXISTS " + DB);
    }

    /**
     * Each column is declared int, with a 1-based position in argument order. The LinkedHashMap
     * keeps that order, which the expected SELECT column lists follow. The table is always named
     * t.
     */
    private static DumpParameter parameter(ServerMode mode, String schema, String... columns) {
        Map<String, ColumnInfo> columnMap = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) {
            columnMap.put(columns[i], new ColumnInfo(columns[i], new DataType("int", Collections.emptyList()), i + 1));
        }
        Database database = new Database(schema);
        database.getTableInfoMap().put("t", new TableInfo(mode, schema, "t", columnMap, new LinkedHashMap<>(),
                new LinkedHashMap<>(), true, false));
        DumpParameter parameter = new DumpParameter();
        parameter.setDatabase(database);
        return parameter;
    }

    /**
     * Wraps each string in a RangeKey, so keys("1", "ff") is one bound over the two key columns.
     */
    private static RangeKey[] keys(String... values) {
        return Arrays.stream(values).map(RangeKey::new).toArray(RangeKey[]::new);
    }

    /**
     * Runs the statements as RecordDumpTask does, binding the i-th range's keys to the i-th one.
     */
    private static List<Integer> run(AbstractStatementAssembler assembler) throws Exception {
        List<Integer> rows = new ArrayList<>();
        List<String> sqls = assembler.assembleQuerySql();
        try (Connection conn = connect(DB)) {
            for (int i = 0; i < sqls.size(); i++) {
                try (PreparedStatement ps = conn.prepareStatement(sqls.get(i))) {
                    // The value count must match the placeholders of statement i. For example, the
                    // middle range of the first test binds four values: two for the lower bound
                    // and two for the upper.
                    RangeKey[] values = assembler.getTableRangeInfo().getPrimaryValues(i);
                    for (int j = 0; j < values.length; j++) {
                        // JDBC parameter indexes start at 1.
                        ps.setObject(j + 1, values[j].getValue());
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            rows.add(rs.getInt("n"));
                        }
                    }
                }
            }
        }
        // Sorting makes the result independent of range order, and of the row order within each
        // range.
        Collections.sort(rows);
        return rows;
    }

    @Test
    void mysqlRangesWithWhereReturnEveryRowOnce() throws Exception {
        // The version is set on the shared enum constant, so it is global state; each test sets it
        // before building its assembler.
        ServerMode.MYSQL.setVersion("4.2.1.0");
        DumpParameter parameter = parameter(ServerMode.MYSQL, DB, "g", "b", "n");
        // The filter is appended after the range predicates and removes only the row with n = 22.
        parameter.setWhereClause("(n <> 22)");
        // bounds as the generator reads them: the binary key column in hex
        TableRangeInfo ranges = new TableRangeInfo("t", Arrays.asList(Pair.of(new RangeKey[0], keys("1", "ff")),
                Pair.of(keys("1", "ff"), keys("2", "0a")), Pair.of(keys("2", "0a"), new RangeKey[0])), MYSQL_KEY, null);
        // With Long.MIN_VALUE as the data version, no FROZEN_VERSION hint appears, as the expected
        // SQL below shows.
        ObMySqlStatementAssembler assembler = new ObMySqlStatementAssembler(ranges, parameter, Long.MIN_VALUE);
        // The middle range uses an exclusive lower bound and an inclusive upper bound.
        // Neighbouring ranges therefore share a bound without overlapping: (1, ff) belongs only to
        // the first range.
        assertEquals("SELECT `g`,`b`,`n` FROM `" + DB + "`.`t` WHERE (`g`,hex(`b`))>(?,?) AND (`g`,hex(`b`))<=(?,?)"
                + " AND (n <> 22)", assembler.assembleQuerySql().get(1));
        // Traced: the first range gives 11, 12 and 13; the middle range gives 21 (22 is filtered
        // out); the last range gives 23, 31, 32 and 33. So each row except 22 appears exactly
        // once.
        assertEquals(Arrays.asList(11, 12, 13, 21, 23, 31, 32, 33), run(assembler));
    }

    @Test
    void mysqlHintsDistinctAndPartitionRunOnMariaDb() throws Exception {
        ServerMode.MYSQL.setVersion("4.2.1.0");
        DumpParameter parameter = parameter(ServerMode.MYSQL, DB, "g", "b", "n");
        parameter.setDistinct(true);
        parameter.setEnableHiddenPk(true);
        parameter.setFlashbackScn("123");
        // A table-and-partition range info yields one statement over all of p1, with no key
        // predicates.
        ObMySqlStatementAssembler assembler = new ObMySqlStatementAssembler(new TableRangeInfo("t", "p1"),
                parameter, 7L);
        // a data version replaces the flashback clause
        assertEquals(Collections.singletonList("SELECT /*+FROZEN_VERSION(7) , OPT_PARAM('hidden_column_visible',"
                + " 'true')*/ DISTINCT `g`,`b`,`n` FROM `" + DB + "`.`t` PARTITION(`p1`)"), assembler.assembleQuerySql());
        // Only the p1 rows come back. DISTINCT changes nothing here, because every row is
        // different.
        assertEquals(Arrays.asList(21, 22, 23, 31, 32, 33), run(assembler));
    }

    @Test
    void oracleStatementsTakeFlashbackAndCompareRawKeys() {
        ServerMode.ORACLE.setVersion("4.2.1.0");
        DumpParameter parameter = parameter(ServerMode.ORACLE, "S", "ID", "R");
        parameter.setWhereClause("(ID > 0)");
        parameter.setFlashbackTimestamp("2024-01-02 03:04:05");
        // Two ranges split at (5, 0a), both restricted to partition P1.
        TableRangeInfo ranges = new TableRangeInfo("t", Arrays.asList(Pair.of(new RangeKey[0], keys("5", "0a")),
                Pair.of(keys("5", "0a"), new RangeKey[0])),
                Arrays.asList(Pair.of("\"ID\"", "number"), Pair.of("\"R\"", "raw")), "P1");
        // The timestamp flashback clause follows the partition clause and comes before WHERE.
        String select = "SELECT \"ID\",\"R\" FROM \"S\".\"t\" PARTITION(\"P1\") AS OF TIMESTAMP"
                + " TO_TIMESTAMP('2024-01-02 03:04:05','YYYY-MM-DD HH24:MI:SS') WHERE ";
        // The first range has only an upper bound and the second only a lower bound. The raw
        // column R is compared as it is, without hex().
        assertEquals(Arrays.asList(select + "(\"ID\",\"R\")<=(?,?) AND (ID > 0)",
                select + "(\"ID\",\"R\")>(?,?) AND (ID > 0)"),
                new ObOracleStatementAssembler(ranges, parameter, Long.MIN_VALUE).assembleQuerySql());

        // The timestamp is still set, yet the output shows AS OF SCN, so the SCN takes its place.
        // With no ranges, only the user filter stays after WHERE.
        parameter.setFlashbackScn("99");
        assertEquals(Collections.singletonList("SELECT \"ID\",\"R\" FROM \"S\".\"t\" AS OF SCN 99 WHERE (ID > 0)"),
                new ObOracleStatementAssembler(new TableRangeInfo("t"), parameter, Long.MIN_VALUE).assembleQuerySql());
        // A query SQL is returned verbatim, ignoring the table, the filter and the flashback
        // settings.
        parameter.setQuerySql("SELECT 1 FROM DUAL");
        assertEquals(Collections.singletonList("SELECT 1 FROM DUAL"),
                new ObOracleStatementAssembler(parameter).assembleQuerySql());
    }
}
