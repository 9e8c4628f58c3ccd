package com.veldevel.tools.migrator.core.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alipay.oceanbase.obproxy.data.TableEntryKey;
import com.alipay.oceanbase.obproxy.datasource.ObGroupDataSource;
import com.veldevel.tools.migrator.MariaDb;
import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.element.StringColumn;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.data.BatchRows;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.datasource.calculator.PartIdCalculatorV1;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Partition ids of rows through the proxy client's stand-in (stubs/), on MariaDB. */
class HandlerUtilsTest {
    /**
     * The database is dropped and recreated for each class run, so its tables always start empty.
     */
    private static final String DB = "it_calc_partid";
    /**
     * Opened in createTables and closed in dropDatabase, so it is shared by all the tests of the
     * class.
     */
    private static ObGroupDataSource pool;

    /** The target adapter's one call here: a calculator over the pool's cluster and tenant. */
    private static final DataSourceAdapter ADAPTER = (DataSourceAdapter) Proxy.newProxyInstance(
            HandlerUtilsTest.class.getClassLoader(), new Class<?>[]{DataSourceAdapter.class},
            (proxy, method, args) -> new PartIdCalculatorV1(new TableEntryKey("it_calc", "tenant1", DB, (String) args[0])));

    @BeforeAll
    static void createTables() throws Exception {
        // The range partitions are listed as p_b, p_a, p_c, so out of name order. The expected ids
        // follow the order of declaration, not the names: below 10 is 0, below 20 is 1, the rest
        // is 2.
        MariaDb.createDatabase(DB,
                "CREATE TABLE ranged (name VARCHAR(10), id INT PRIMARY KEY) PARTITION BY RANGE (id) ("
                        + "PARTITION p_b VALUES LESS THAN (10), PARTITION p_a VALUES LESS THAN (20), "
                        + "PARTITION p_c VALUES LESS THAN MAXVALUE)",
                "CREATE TABLE hashed (name VARCHAR(10), id INT) PARTITION BY HASH (id) PARTITIONS 3",
                "CREATE TABLE listed (name VARCHAR(10), id INT) PARTITION BY LIST (id) (PARTITION p1 VALUES IN (1))");
        pool = new ObGroupDataSource();
        pool.setUrl(MariaDb.HOST + ":" + MariaDb.PORT);
        // The cluster and tenant in the user name match the ones in ADAPTER's TableEntryKey.
        pool.setFullUsername("it_calc:tenant1:" + MariaDb.USER);
        pool.setPassword(MariaDb.PASSWORD);
        pool.setDatabase(DB);
        pool.init();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        pool.close();
        MariaDb.dropDatabase(DB);
    }

    @Test
    void partIdsAreThoseOfThePartitionsTheServerPutsTheRowsIn() throws Exception {
        // 15 falls in the second declared range, so its id is 1; 5 and 25 fall in the first and
        // third ranges.
        assertEquals(Set.of(1L), HandlerUtils.getPartIds(rows("15"), "ranged", ADAPTER));
        assertEquals(Set.of(0L, 2L), HandlerUtils.getPartIds(rows("5", "25"), "ranged", ADAPTER));
        // MariaDB hashes an integer by id MOD 3, so 3 gives 0, 4 gives 1 and 8 gives 2.
        assertEquals(Set.of(0L, 1L), HandlerUtils.getPartIds(rows("3", "4"), "hashed", ADAPTER));
        assertEquals(Set.of(2L), HandlerUtils.getPartIds(rows("8"), "hashed", ADAPTER));
        // a value outside every partition has none
        assertEquals(Collections.singleton(null), HandlerUtils.getPartIds(rows("2"), "listed", ADAPTER));
    }

    /** A job's runner cancelled while it waits to retry a failed statement ends with the failure, not a null result. */
    @Test
    void anInterruptWhileWaitingToRetryEndsWithTheFailure() {
        // The flag is set before the call, so the retry's wait is interrupted at once, and the
        // SQLException must still come out.
        Thread.currentThread().interrupt();
        assertThrows(SQLException.class, () -> HandlerUtils.runWithRetry(() -> {
            throw new SQLException("connection lost");
        }));
    }

    /** Rows of (name, id), the key column second. */
    private static BatchRows rows(String... ids) {
        TableMeta tableMeta = new TableMeta();
        // The second name carries backticks, so getPartIds is run against a backtick-quoted column
        // name.
        for (String name : new String[]{"name", "`id`"}) {
            ColumnMeta columnMeta = new ColumnMeta();
            columnMeta.setName(name);
            tableMeta.addColumnMeta(columnMeta);
        }
        BatchRows batchRows = new BatchRows();
        batchRows.setTableMeta(tableMeta);
        for (String id : ids) {
            Row row = new Row();
            row.addColumn(new StringColumn(DataType.STRING, "n" + id));
            // The id goes in as a STRING column even though the table's column is INT.
            row.addColumn(new StringColumn(DataType.STRING, id));
            batchRows.addRow(row);
        }
        return batchRows;
    }
}
