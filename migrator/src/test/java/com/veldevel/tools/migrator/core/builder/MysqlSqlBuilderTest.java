/*
 * Checks against a real MariaDB table that MysqlSqlBuilder reads column metas from the rows of its
 * describe query and then marks the key columns through resolvePkColumn on the same open
 * connection. The table is created once before the test and its database dropped after all tests.
 * The single test asserts the column count, the type mapping, length, precision and nullability,
 * and the key positions.
 */
package com.veldevel.tools.migrator.core.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.migrator.MariaDb;
import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MysqlSqlBuilderTest {
    private static final String DB = "it_migrator_builder";

    @BeforeAll
    static void createTable() throws Exception {
        // Seven columns are declared, but the test expects the virtual column v to be absent from
        // the metas. The key lists b before a, the reverse of their column order.
        MariaDb.createDatabase(DB, "CREATE TABLE t (a INT NOT NULL, b VARCHAR(10) NOT NULL, c DECIMAL(10,2) NULL, "
                + "v INT AS (a + 1) VIRTUAL, d BLOB, e DATETIME, f TIMESTAMP NULL, PRIMARY KEY (b, a))");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        MariaDb.dropDatabase(DB);
    }

    @Test
    void columnMetasComeFromDescAndTheKeyFromShowCreateTable() throws Exception {
        MysqlSqlBuilder builder = new MysqlSqlBuilder();
        List<ColumnMeta> columnMetas;
        try (Connection connection = MariaDb.connect(DB); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(builder.getDescSql("t", null))) {
            columnMetas = builder.extractColumnMetas(rs);
            builder.resolvePkColumn(connection, "t", columnMetas, null);
        }

        // Seven declared columns minus v gives 6, and d sitting at index 3 shows that v was
        // dropped rather than moved to the end.
        assertEquals(6, columnMetas.size());
        ColumnMeta a = columnMetas.get(0);
        ColumnMeta b = columnMetas.get(1);
        ColumnMeta c = columnMetas.get(2);
        ColumnMeta d = columnMetas.get(3);
        assertEquals("a", a.getName());
        assertEquals(DataType.NUMBER, a.getType());
        assertFalse(a.getNullAble());
        // pkColIdx follows the order of the key, not of the table: b is key position 0 and a is
        // position 1, though a comes first among the columns.
        assertEquals(1, a.getPkColIdx());
        assertEquals(DataType.STRING, b.getType());
        assertEquals(10, b.getDataLength());
        assertEquals(0, b.getPkColIdx());
        assertEquals(DataType.DECIMAL, c.getType());
        assertEquals(10, c.getPrecision());
        assertEquals(2, c.getScope());
        assertTrue(c.getNullAble());
        assertNull(c.getDefaultValue());
        assertFalse(c.isPk());
        assertEquals(DataType.BYTES, d.getType());
        assertEquals(DataType.DATETIME, columnMetas.get(4).getType());
        assertEquals(DataType.TIMESTAMP, columnMetas.get(5).getType());
    }
}
