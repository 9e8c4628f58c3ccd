/*
 * Feeds in-memory text to the fixed-width, SQL INSERT and delimited CUT record parsers. It checks
 * the values, field names and original text of each record they return. readAll drains and closes
 * a parser but keeps whole records, so tests can inspect parse status and origin content as well
 * as values.
 */
package com.veldevel.tools.loaddump.parser.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.record.cut.CutRecordParser;
import com.veldevel.tools.loaddump.parser.record.pos.Offset;
import com.veldevel.tools.loaddump.parser.record.pos.PosRecordParser;
import com.veldevel.tools.loaddump.parser.record.sql.SqlRecordParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Fixed-width (POS), SQL and CUT text read back as records.
 */
class RowRecordParserTest {

    private static List<Record> readAll(AbstractRecordParser parser) throws Exception {
        List<Record> records = new ArrayList<>();
        try (AbstractRecordParser p = parser) {
            p.iterator().forEachRemaining(records::add);
        }
        return records;
    }

    private static List<List<Object>> values(List<Record> records) {
        List<List<Object>> rows = new ArrayList<>();
        records.forEach(r -> rows.add(r.getValues()));
        return rows;
    }

    @Test
    void readsFixedWidthColumnsPastFillersAndUnpositionedColumns() throws Exception {
        // As a control file "(code position(1:3), _FILLER position(4:5), id sequence(1), qty position(6:9))"
        // gives them: the filler is marked, the sequence column has no position.
        List<Offset> offsets = Arrays.asList(new Offset(1, 3, false), new Offset(4, 5, true), null,
                new Offset(6, 9, false));
        String text = "abcXX0012\ndefYY  34\nshort\n";
        PosRecordParser parser = PosRecordParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                "UTF-8", offsets, null, false);
        List<Record> records = readAll(parser);
        assertEquals(Arrays.asList(Arrays.asList("abc", "0012"), Arrays.asList("def", "  34")),
                values(records.subList(0, 2)));
        // A short last line is a bad record that keeps its bytes.
        assertFalse(records.get(2).isParsed());
        assertEquals("short\n", records.get(2).getOriginContent());
    }

    @Test
    void readsInsertStatementsAndTheirColumnsAsHeader() throws Exception {
        // The semicolon inside 'x;y' must not end the statement, and the comment line between
        // statements is dropped. The second INSERT holds two value tuples yet still comes back as
        // one record.
        String sql = "INSERT INTO t (`a`, b) VALUES (1,'x;y');\n-- note\nINSERT INTO t (`a`, b) VALUES (2,'z'),(3,'w');\n";
        SqlRecordParser parser = SqlRecordParser.parse(new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)),
                "UTF-8", ServerMode.MYSQL, true, false, Collections.emptyList(), Collections.emptyList(), false,
                Arrays.asList("b", "a"));
        // The field names come from the INSERT column list with backquotes removed, in the
        // statement's order a, b, not in the order of the list passed to parse.
        assertEquals(Arrays.asList("a", "b"), parser.getFieldNameList());
        List<Record> records = readAll(parser);
        assertEquals(2, records.size());
        // Origin content is the statement text without its terminating semicolon.
        assertEquals("INSERT INTO t (`a`, b) VALUES (1,'x;y')", records.get(0).getOriginContent());
        assertEquals("INSERT INTO t (`a`, b) VALUES (2,'z'),(3,'w')", records.get(1).getOriginContent());
    }

    @Test
    void sqlInputEndingInAnUnclosedBlockCommentEnds() throws Exception {
        String sql = "INSERT INTO t (`a`) VALUES (1);\n/* no end";
        SqlRecordParser parser = SqlRecordParser.parse(new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)),
                "UTF-8", ServerMode.MYSQL, true, false, Collections.emptyList(), Collections.emptyList(), false,
                Collections.singletonList("a"));
        // The preemptive timeout turns a parser that keeps waiting for the end of the unterminated
        // comment into a test failure instead of a hung build.
        List<Record> records = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> readAll(parser));
        assertEquals(1, records.size());
        assertEquals("INSERT INTO t (`a`) VALUES (1)", records.get(0).getOriginContent());
    }

    @Test
    void readsCutLinesWithEscapesNullsAndTrailingSplitter() throws Exception {
        // The header line is skipped, and |@| separates columns with a trailing splitter on each
        // line. A backslash escapes the splitter and the CRLF, \N marks null and \E an empty
        // string. The blank CRLF line yields no record, so three rows remain.
        String text = "h1|@|h2|@|\r\n"
                + "1|@|a\\|@|b|@|\r\n"
                + "\r\n"
                + "\\N|@|\\E|@|\r\n"
                + "3|@|x\\\r\ny|@|";
        CutRecordParser parser = new CutRecordParser.Builder().withColumnSplitter("|@|").withEscape('\\')
                .withLineSeparator("\r\n").withTrailingDelimiter(true).withNullString("\\N").withEmptyString("\\E")
                .withSkipHeader(true).parse(new StringReader(text));
        // Not auto-mapped: the table's columns, with the hive column moved last and its value appended.
        parser.initFieldIndexMapAndExtraColumnsNameAndValue(false, false, Collections.singletonList("dt"),
                Collections.singletonList("2024"), true, Arrays.asList("id", "dt", "v"));
        assertEquals(Arrays.asList("id", "v", "dt"), parser.getFieldNameList());
        // The hive value 2024 is last in every row, after the two file columns that map to id and
        // v.
        assertEquals(Arrays.asList(Arrays.asList("1", "a|@|b", "2024"), Arrays.asList(null, "", "2024"),
                Arrays.asList("3", "x\r\ny", "2024")), values(readAll(parser)));
    }

    @Test
    void readsCutWithoutEscapeOrTrailingSplitter() throws Exception {
        // With no escape character the backslash stays in the value. Trim removes the spaces
        // around b, and the final comma gives a third, empty value.
        CutRecordParser parser = new CutRecordParser.Builder().withColumnSplitter(",").withTrim(true)
                .parse(new StringReader("a\\, b ,\n"));
        assertEquals(Collections.singletonList(Arrays.asList("a\\", "b", "")), values(readAll(parser)));
    }
}
