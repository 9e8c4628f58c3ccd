/*
 * Sends rows of a MariaDB table through each record translator (CSV, cut, SQL and col) and back
 * through the matching loader parser, comparing the result with ROWS. The table has an int, a
 * varchar, a varbinary and a virtual column. Row 1 holds NULLs, row 2 holds text full of quotes, a
 * backslash, separators and line breaks plus binary bytes, and row 3 holds empty values.
 * tableInfo() builds the table description by hand. translateAll() inits a translator on the first
 * row and then translates every row. parseAll() collects what a parser reads back. The SQL test
 * also replays the generated statements into a copy schema.
 */
package com.veldevel.tools.loaddump.dumper.translator;

import static com.veldevel.tools.loaddump.MariaDb.connect;
import static com.veldevel.tools.loaddump.MariaDb.execute;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.veldevel.tools.loaddump.common.enums.QuoteMode;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.ColumnInfo;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.dumper.typehandler.TypeHandler;
import com.veldevel.tools.loaddump.dumper.typehandler.TypeHandlerFactory;
import com.veldevel.tools.loaddump.parser.record.AbstractRecordParser;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.parser.record.cut.CutRecordParser;
import com.veldevel.tools.loaddump.parser.record.sql.SqlRecordParser;
import com.veldevel.tools.loaddump.utils.SqlUtils;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rows of a MariaDB table (stubs/mariadb.sh; settings mariadb.host/port/user/password) through each
 * translator and back through the loader's parser for the same options.
 */
class RecordTranslatorTest {
    private static final String DB = "it_transl_translator";
    private static final String COPY_DB = "it_transl_translator_copy";
    /**
     * v is computed from id, so the inserts leave it out and the server fills it in as 2, 4 and 6.
     */
    private static final String DDL = "CREATE TABLE %s.t (id int, s varchar(100), b varbinary(16),"
            + " v int AS (id * 2) VIRTUAL)";
    /**
     * The text contains every separator used below (",", "|@|", ";") plus CR and LF, so quoting
     * and escaping are exercised in each format.
     */
    private static final String TEXT = "it's \"q\", a\\b |@| ;\r\nnext\nline";
    /**
     * The rows as the type handlers read them: NULLs, then quotes, separators, line breaks and bytes.
     */
    private static final List<List<Object>> ROWS = Arrays.asList(Arrays.asList("1", null, null, "2"),
            Arrays.asList("2", TEXT, "00cafe275c0a", "4"), Arrays.asList("3", "", "", "6"));

    @TempDir
    Path dir;

    @BeforeAll
    static void createTable() throws Exception {
        // Both schemas get the same table, but only DB receives rows; COPY_DB is where the SQL
        // test replays its output.
        for (String db : new String[] {DB, COPY_DB}) {
            execute("DROP DATABASE IF EXISTS " + db, "CREATE DATABASE " + db, String.format(DDL, db));
        }
        // The SQL literal decodes to TEXT: '' is one quote, the Java "\\\\" is the SQL \\ and so
        // one backslash, and \r\n become CR and LF.
        execute("INSERT INTO " + DB + ".t (id, s, b) VALUES (1, NULL, NULL),"
                + " (2, 'it''s \"q\", a\\\\b |@| ;\\r\\nnext\\nline', x'00CAFE275C0A'), (3, '', x'')");
    }

    @AfterAll
    static void dropDatabases() throws Exception {
        execute("DROP DATABASE IF EXISTS " + DB, "DROP DATABASE IF EXISTS " + COPY_DB);
    }

    /**
     * The table info the metadata provider builds for a dump of t.
     */
    private static TableInfo tableInfo() {
        Map<String, ColumnInfo> columns = new LinkedHashMap<>();
        Map<String, DataType> types = new LinkedHashMap<>();
        Map<String, TypeHandler<?>> handlers = new LinkedHashMap<>();
        String[][] defs = {{"id", "int"}, {"s", "varchar"}, {"b", "varbinary"}, {"v", "int"}};
        for (int i = 0; i < defs.length; i++) {
            DataType type = new DataType(defs[i][1], Collections.emptyList());
            // Positions are 1-based in declaration order, and each column gets a type handler
            // built from its type with a mocked option set.
            ColumnInfo column = new ColumnInfo(defs[i][0], type, true, i + 1);
            // Only v is marked virtual. The SQL test below shows that the SQL translator then
            // leaves v out of its inserts.
            column.setVirtual("v".equals(defs[i][0]));
            columns.put(defs[i][0], column);
            types.put(defs[i][0], type);
            handlers.put(defs[i][0], TypeHandlerFactory.createTypeHandler(type, true, mock(AdvancedOption.class)));
        }
        TableInfo tableInfo = new TableInfo(ServerMode.MYSQL, DB, "t", columns, new LinkedHashMap<>(), handlers,
                true, false);
        tableInfo.setAllColumnTypeMap(types);
        return tableInfo;
    }

    private static List<Object> translateAll(AbstractRecordTranslator<?> translator, String sql) throws Exception {
        List<Object> records = new ArrayList<>();
        try (Connection conn = connect(DB);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            boolean first = true;
            while (rs.next()) {
                if (first) {
                    // Called once, before the first translate. For an empty result, init is never
                    // called and the list stays empty. The false here contrasts with the true used
                    // by the custom-query path in the last test.
                    translator.init(rs, false);
                    first = false;
                }
                records.add(translator.translate(rs, false));
            }
        }
        return records;
    }

    private static String translateText(AbstractRecordTranslator<?> translator) throws Exception {
        StringBuilder text = new StringBuilder();
        // ORDER BY id keeps the output in ROWS order. The bare table name works because the
        // connection is opened on DB.
        String select = "SELECT " + translator.getTableInfo().getSelectColumns() + " FROM t ORDER BY id";
        translateAll(translator, select).forEach(text::append);
        return text.toString();
    }

    private static List<List<Object>> parseAll(AbstractRecordParser parser) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        // The parser is closed once all records have been read.
        try (AbstractRecordParser p = parser) {
            p.iterator().forEachRemaining(r -> rows.add(r.getValues()));
        }
        return rows;
    }

    @Test
    void csvParsesBackForQuotedAndEscapedFormats() throws Exception {
        // Shared settings: comma separator, single-quote quoting, blank lines and surrounding
        // spaces ignored, and an empty field read as "".
        CsvFormat base = CsvFormat.MYSQL.withColumnSeparator(",").withQuote('\'').withIgnoreEmptyLines(true)
                .withIgnoreSurroundingSpaces(true).withEmptyString("");
        // the dump default: non-numeric columns quoted, no escape; then unquoted with an escape
        for (CsvFormat format : new CsvFormat[] {base.withQuoteMode(QuoteMode.NON_NUMERIC).withEscape(null),
                base.withColumnSeparator("|@|").withTrailingColumnSeparator(true)}) {
            // Each format gets a fresh table info, so nothing from a previous translator carries
            // over.
            String text = translateText(new CsvRecordTranslator(tableInfo(), null, format));
            // The dumped text is the failure message, so a mismatch shows what was written.
            assertEquals(ROWS, parseAll(format.parse(new StringReader(text))), text);
        }
    }

    @Test
    void cutParsesBackWithEscapesOrWithoutNewlines() throws Exception {
        // The record separator CRLF also occurs inside TEXT, so the cut output must escape it for
        // row 2 to parse back as one record.
        CsvFormat format = CsvFormat.MYSQL.withColumnSeparator(",").withRecordSeparator("\r\n")
                .withTrailingColumnSeparator(true);
        String text = translateText(new CutRecordTranslator(tableInfo(), null, format, "|@|", false, false));
        // The parser mirrors the dump: "|@|" between columns, a backslash escape, CRLF between
        // rows, a trailing delimiter and \N for NULL.
        CutRecordParser.Builder parser = new CutRecordParser.Builder().withColumnSplitter("|@|").withEscape('\\')
                .withLineSeparator("\r\n").withTrailingDelimiter(true).withNullString("\\N");
        assertEquals(ROWS, parseAll(parser.parse(new StringReader(text))), text);

        // --remove-newline --ignore-escape: nothing is escaped, line breaks are dropped
        text = translateText(new CutRecordTranslator(tableInfo(), null, format, "^", true, true));
        // Only row 2 holds line breaks, so it is the only expected row that changes.
        List<List<Object>> expected = new ArrayList<>(ROWS);
        expected.set(1, Arrays.asList("2", TEXT.replaceAll("[\r\n]", ""), "00cafe275c0a", "4"));
        // Escaping is switched off on the parser as well. The "^" splitter never occurs in TEXT,
        // so the columns still split correctly.
        assertEquals(expected, parseAll(parser.withColumnSplitter("^").withEscape(null)
                .parse(new StringReader(text))), text);
    }

    @Test
    void sqlParsesBackAndRunsWithoutTheVirtualColumn() throws Exception {
        TableInfo tableInfo = tableInfo();
        String text = translateText(new SqlRecordTranslator(tableInfo, null));
        List<List<Object>> values = new ArrayList<>();
        try (SqlRecordParser parser = SqlRecordParser.parse(text, ServerMode.MYSQL)) {
            for (Record statement : parser) {
                // Each statement yields records; the first one carries the row's values.
                values.add(SqlUtils.parseStatement(statement, tableInfo, false).get(0).getValues());
            }
        }
        List<List<Object>> expected = new ArrayList<>();
        // Index 3 (v) is dropped, because the virtual column is not in the inserts.
        ROWS.forEach(row -> expected.add(row.subList(0, 3)));
        assertEquals(expected, values, text);
        // the file also runs as it is
        try (Connection conn = connect(COPY_DB);
             Statement stmt = conn.createStatement()) {
            // This relies on the translator writing one statement per line, ended by the platform
            // line separator.
            for (String line : text.split(System.lineSeparator())) {
                stmt.execute(line);
            }
            // lower(hex(b)) gives the same hex form as ROWS; for NULL it stays null and for empty
            // bytes it gives "". v is recomputed by the server.
            try (ResultSet rs = stmt.executeQuery("SELECT id, s, lower(hex(b)), v FROM t ORDER BY id")) {
                for (List<Object> row : ROWS) {
                    rs.next();
                    for (int i = 0; i < row.size(); i++) {
                        assertEquals(row.get(i), rs.getString(i + 1));
                    }
                }
            }
        }
    }

    @Test
    void colAppliesTheControlFileAndCustomQueriesNameColumnsFromTheResultSet() throws Exception {
        File ctl = dir.resolve("t.ctrl").toFile();
        // The control file replaces s by upper(s) on dump.
        Files.write(ctl.toPath(), "( s upper(s) )".getBytes(StandardCharsets.UTF_8));
        ControlManager controlManager = ControlManager.parse(ctl, DB, Collections.singleton("t"), ServerMode.MYSQL);
        List<Object> records = translateAll(new ColRecordTranslator(tableInfo(), controlManager),
                "SELECT id, s, b, v FROM t ORDER BY id");
        // Only s changes; the binary column is still hex and the other columns are untouched.
        assertArrayEquals(new String[] {"2", TEXT.toUpperCase(), "00cafe275c0a", "4"}, (String[]) records.get(1));
        // A NULL stays null through the upper(s) expression.
        assertArrayEquals(new String[] {"1", null, null, "2"}, (String[]) records.get(0));

        // as RecordDumpTask runs a --query-sql: init on the first row, then the table info is
        // rebuilt from the result set
        TableInfo custom = new TableInfo(ServerMode.MYSQL, DB, "CUSTOM_SQL");
        CsvFormat format = CsvFormat.MYSQL.withColumnSeparator(",");
        CsvRecordTranslator translator = new CsvRecordTranslator(custom, null, format);
        StringBuilder text = new StringBuilder();
        try (Connection conn = connect(DB);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT id * 10 AS k, b FROM t ORDER BY id")) {
            while (rs.next()) {
                if (text.length() == 0) {
                    // The true flag selects the query-result path. init runs before the reset, on
                    // the first row only, because text is still empty then.
                    translator.init(rs, true);
                    custom.resetTableInfo(rs, ServerMode.MYSQL, false, mock(AdvancedOption.class));
                }
                text.append(translator.translate(rs, true));
            }
        }
        // Traced: k is id * 10. Row 1 writes NULL bytes as \N, row 2 writes hex, and row 3's empty
        // bytes give an empty field. Each record ends in "\n", with no trailing separator.
        assertEquals("10,\\N\n20,00cafe275c0a\n30,\n", text.toString());
    }
}
