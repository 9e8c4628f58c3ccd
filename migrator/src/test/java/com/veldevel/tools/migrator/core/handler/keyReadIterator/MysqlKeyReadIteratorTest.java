/*
 * Checks the SQL that MysqlKeyReadIterator builds to find where one batch ends on a two-column
 * primary key, then runs that SQL on a MariaDB database seeded with five rows. The table's column
 * metadata is built by hand and sorted into key order. It is then handed to the iterator with a
 * batch size and a maximum key before the bound query is asked for.
 */
package com.veldevel.tools.migrator.core.handler.keyReadIterator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.migrator.MariaDb;
import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.element.StringColumn;
import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.common.meta.TableMetaManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MysqlKeyReadIteratorTest {
    private static final String DB = "it_migrator_key_range";

    @BeforeAll
    static void createTable() throws Exception {
        // Five rows in key order (1,a), (1,b), (2,a), (2,b), (3,a); column c is outside the key
        // and takes no part in the bound query.
        MariaDb.createDatabase(DB, "CREATE TABLE k (a INT, b VARCHAR(10), c INT, PRIMARY KEY (a, b))",
                "INSERT INTO k VALUES (1, 'a', 0), (1, 'b', 0), (2, 'a', 0), (2, 'b', 0), (3, 'a', 0)");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        MariaDb.dropDatabase(DB);
    }

    private static ColumnMeta column(String name, DataType type, int pkColIdx) {
        ColumnMeta columnMeta = new ColumnMeta();
        columnMeta.setName(name);
        columnMeta.setType(type);
        columnMeta.setPkColIdx(pkColIdx);
        return columnMeta;
    }

    /**
     * Builds a key of a numeric and a string column; as the expected SQL shows, an included key
     * becomes a >= bound and an excluded one a < bound.
     */
    private static PrimaryKey key(String a, String b, boolean included) {
        PrimaryKey key = new PrimaryKey(new StringColumn(DataType.NUMBER, a), new StringColumn(DataType.STRING, b));
        key.setIncluded(included);
        return key;
    }

    @Test
    void upperBoundOfABatchOnATwoColumnKey() throws Exception {
        TableMeta tableMeta = new TableMeta();
        tableMeta.setName("k");
        tableMeta.setDataBaseType(DataBaseType.MYSQL);
        // The columns are added with b before a, but the pkColIdx values decide the sorted key
        // order, as the expected SELECT list `a`, `b` shows.
        tableMeta.addColumnMeta(column("b", DataType.STRING, 1));
        tableMeta.addColumnMeta(column("a", DataType.NUMBER, 0));
        tableMeta.addColumnMeta(column("c", DataType.NUMBER, -1));
        TableMetaManager.generateSortedPrimaryColumnMetas(tableMeta);
        MysqlKeyReadIterator iterator = new MysqlKeyReadIterator();
        iterator.setTableMeta(tableMeta);
        iterator.setTableName("k");
        iterator.setBatchSize(3);
        iterator.setMaxKey(key("3", "a", false));

        String sql = iterator.getUpperBoundSql(key("1", "a", true));

        // With batch size 3 the query skips 2 rows and takes one (LIMIT 2 , 1). That row is the
        // third key at or after (1,'a') and below (3,'a'), which is (2,'a').
        assertEquals("SELECT  `a`, `b` FROM k force index(PRIMARY)  WHERE ( (a, b ) >=  (1, 'a' )) "
                + "AND ( (a, b ) <  (3, 'a' )) ORDER BY a ASC, b ASC LIMIT 2 , 1", sql);
        try (Connection connection = MariaDb.connect(DB); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals("a", rs.getString(2));
        }
    }
}
