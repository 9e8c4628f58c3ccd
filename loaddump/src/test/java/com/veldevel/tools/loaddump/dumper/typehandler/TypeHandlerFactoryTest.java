/*
 * Checks that TypeHandlerFactory picks the expected handler class for each MariaDB column type,
 * and that each handler reads the expected value from a live row. The @BeforeAll method creates a
 * database holding one table with eleven column types. The table has two rows: one with values and
 * one that is NULL in every column. The main test reads each column's DATA_TYPE and
 * DATETIME_PRECISION from information_schema and turns them into a DataType through
 * LiteralDataTypeFactory. It asks the factory for a handler, then reads the row through the
 * handlers by column position. The @AfterAll method drops the database.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import static com.veldevel.tools.loaddump.MariaDb.connect;
import static com.veldevel.tools.loaddump.MariaDb.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.datatype.factory.LiteralDataTypeFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Column types as the metadata provider reads them (information_schema.COLUMNS DATA_TYPE and
 * DATETIME_PRECISION), handlers from TypeHandlerFactory, values from a MariaDB row (stubs/mariadb.sh;
 * settings mariadb.host/port/user/password).
 */
class TypeHandlerFactoryTest {
    /**
     * Setup, both tests and teardown all connect to this one database, so tests share its table
     * and rows.
     */
    private static final String DB = "it_dumpw_typehandler";

    @BeforeAll
    static void createTable() throws Exception {
        // The values sit on edges: the largest bigint, a leap day, a negative time beyond 24
        // hours, and 3 and 6 fractional-second digits. c_ts is declared NULL so that the second
        // row can store NULL in the timestamp column.
        execute("CREATE DATABASE IF NOT EXISTS " + DB,
                "CREATE TABLE " + DB + ".t (c_int int, c_bigint bigint, c_dec decimal(10,2),"
                        + " c_vc varchar(10), c_date date, c_dt datetime(3), c_ts timestamp(6) NULL, c_time time,"
                        + " c_year year, c_blob blob, c_text text)",
                "INSERT INTO " + DB + ".t VALUES (-42, 9223372036854775807, 12.5, 'abc', '2024-02-29',"
                        + " '2024-02-29 10:11:12.345', '2024-02-29 10:11:12.3456', '-100:01:02', 2024, x'CAFE',"
                        + " 'long text'), (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        execute("DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    void eachColumnTypeGetsItsHandlerAndValue() throws Exception {
        // The map goes from column name to {handler class, value read}. It is looked up by key, so
        // its order does not matter. bigint is expected as a BigDecimal handler returning a
        // string, while int comes back as a Long.
        Map<String, Object[]> expected = new LinkedHashMap<>();
        expected.put("c_int", new Object[] {LongTypeHandler.class, -42L});
        expected.put("c_bigint", new Object[] {BigDecimalTypeHandler.class, "9223372036854775807"});
        expected.put("c_dec", new Object[] {BigDecimalTypeHandler.class, "12.50"});
        expected.put("c_vc", new Object[] {StringTypeHandler.class, "abc"});
        expected.put("c_date", new Object[] {DateToStringTypeHandler.class, "2024-02-29"});
        expected.put("c_dt", new Object[] {DateTimeToStringTypeHandler.class, "2024-02-29 10:11:12.345"});
        expected.put("c_ts", new Object[] {TimestampToStringTypeHandler.class, "2024-02-29 10:11:12.345600"});
        expected.put("c_time", new Object[] {TimeToStringTypeHandler.class, "-100:01:02"});
        expected.put("c_year", new Object[] {YearTypeHandler.class, "2024"});
        expected.put("c_blob", new Object[] {BinaryToHexStringTypeHandler.class, "cafe"});
        expected.put("c_text", new Object[] {StringTypeHandler.class, "long text"});

        // An unstubbed Mockito mock answers every call with false, 0 or null.
        AdvancedOption option = mock(AdvancedOption.class);
        // Insertion order follows ORDINAL_POSITION, so iterating this map later walks columns
        // 1..11 in the same order as SELECT *.
        Map<String, TypeHandler<?>> handlers = new LinkedHashMap<>();
        try (Connection conn = connect(DB)) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, DATETIME_PRECISION"
                    + " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = 't'"
                    + " ORDER BY ORDINAL_POSITION")) {
                ps.setString(1, DB);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        LiteralDataTypeFactory factory = new LiteralDataTypeFactory(rs.getString("DATA_TYPE"));
                        // getInt gives 0 when DATETIME_PRECISION is SQL NULL, as it is for
                        // non-temporal columns, so those columns get precision 0.
                        factory.setPrecision(rs.getInt("DATETIME_PRECISION"));
                        handlers.put(rs.getString("COLUMN_NAME"),
                                TypeHandlerFactory.createTypeHandler(factory.generate(), true, option));
                    }
                }
            }
            // `c_int IS NULL` is 0 for the filled row and 1 for the NULL row, so the filled row
            // comes first.
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM t ORDER BY c_int IS NULL")) {
                assertTrue(rs.next());
                int i = 1;
                // i is the JDBC column index; it matches only because the handlers map keeps
                // ordinal order.
                for (Map.Entry<String, TypeHandler<?>> e : handlers.entrySet()) {
                    assertEquals(expected.get(e.getKey())[0], e.getValue().getClass(), e.getKey());
                    // The column name is the assertion message, so a failure names the column that
                    // broke.
                    assertEquals(expected.get(e.getKey())[1], e.getValue().getNullableResult(rs, i++), e.getKey());
                }
                assertTrue(rs.next());
                for (i = 1; i <= handlers.size(); i++) {
                    // This looks the handler up by the result set's column name rather than by
                    // position. Every handler must return null for SQL NULL.
                    assertNull(handlers.get(rs.getMetaData().getColumnName(i)).getNullableResult(rs, i));
                }
            }
        }
    }

    @Test
    void timestampWithTimeZoneReadsTheDriversValueWithItsOffset() throws Exception {
        // The type literal carries time zone text and precision 3, yet six fractional digits are
        // expected back.
        TypeHandler<?> handler = TypeHandlerFactory.createTypeHandler(
                withPrecision("timestamp(6) with time zone", 3), false, mock(AdvancedOption.class));
        try (Connection conn = connect(DB);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT c_ts FROM t ORDER BY c_int IS NULL")) {
            assertTrue(rs.next());
            // String.valueOf turns a null result into "null", which fails the match instead of
            // throwing. The regex accepts any offset because the offset depends on the session
            // time zone.
            assertTrue(String.valueOf(handler.getNullableResult(rs, 1))
                    .matches("2024-02-29 10:11:12\\.345600 [+-]\\d\\d:\\d\\d"), handler.getClass().getName());
        }
    }

    /**
     * Builds a DataType from type text plus a precision, the same way the first test does for each
     * column.
     */
    private static com.veldevel.tools.loaddump.common.model.datatype.DataType withPrecision(String type, int p)
            throws Exception {
        LiteralDataTypeFactory factory = new LiteralDataTypeFactory(type);
        factory.setPrecision(p);
        return factory.generate();
    }
}
