/*
 * Parses strings with CsvFormat variants built on the LOAD settings and compares the values of
 * each record. It covers quotes and escapes, null and empty markers, multi-character and trailing
 * separators, header handling, an unclosed quote, and a print-then-parse round trip for every
 * QuoteMode.
 */
package com.veldevel.tools.loaddump.parser.record.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.tools.loaddump.common.enums.QuoteMode;
import com.veldevel.tools.loaddump.common.model.Record;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CsvRecordParserTest {

    /** The load settings BaseParameter builds by default. */
    static final CsvFormat LOAD = CsvFormat.MYSQL.withColumnSeparator(",").withIgnoreEmptyLines(true)
            .withIgnoreSurroundingSpaces(true).withQuote('\'').withEmptyString("\\E");

    /**
     * Reads every record of the text with the given format and returns only their values, closing
     * the parser afterwards.
     */
    static List<List<Object>> parse(CsvFormat format, String text) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (CsvRecordParser parser = format.parse(new StringReader(text))) {
            parser.iterator().forEachRemaining(r -> rows.add(r.getValues()));
        }
        return rows;
    }

    @Test
    void quotesEscapesAndMarkers() throws Exception {
        // In row one, a quoted field spans a newline, a doubled quote inside quotes is one quote,
        // \' is an escaped quote, and the line ends in CRLF. The blank line is ignored. In row
        // two, \N is null whether bare with spaces or quoted, \E and an empty field are both
        // empty, and \, \t and \\ give a comma, a tab and a backslash.
        String text = "1,'a,b\nc','it''s \\'x\\''\r\n"
                + "\n"
                + "2, \\N ,'\\N',\\E,,x\\,y\\tz\\\\\n";
        assertEquals(Arrays.asList(
                Arrays.asList("1", "a,b\nc", "it's 'x'"),
                Arrays.asList("2", null, null, "", "", "x,y\tz\\")), parse(LOAD, text));
    }

    @Test
    void multiCharacterAndTrailingSeparator() throws Exception {
        CsvFormat format = LOAD.withColumnSeparator("|@|").withTrailingColumnSeparator(true);
        // '''q|@|''' is a quoted field that starts and ends with a doubled quote, so the separator
        // inside stays text and '' gives an empty value. With a trailing separator, the final |@|
        // of a line closes the last column instead of opening another.
        assertEquals(Arrays.asList(Arrays.asList("a|b", "'q|@|'", ""), Arrays.asList("c", "d")),
                parse(format, "a|b|@|'''q|@|'''|@|''|@|\nc|@|d|@|"));
        // Without the trailing setting, the final comma opens a third, empty column.
        assertEquals(Arrays.asList(Arrays.asList("a", "b", "")), parse(LOAD, "a,b,\n"));
    }

    @Test
    void headerSkipAndEmptyReplacer() throws Exception {
        // The first line becomes the header names, with quotes removed. Trim turns ' x ' into x,
        // and the empty last field of row two is replaced by -.
        CsvFormat format = LOAD.withSkipHeaderRecord(true).withEmptyReplacer("-").withTrim(true);
        try (CsvRecordParser parser = format.parse(new StringReader("id,'name'\n1,' x '\n2,\n"))) {
            assertEquals(Arrays.asList("id", "name"), parser.getHeaderNames());
            assertEquals(Arrays.asList("1", "x"), parser.nextRecord().getValues());
            assertEquals(Arrays.asList("2", "-"), parser.nextRecord().getValues());
            assertNull(parser.nextRecord());
        }
        // withHeader supplies the names, so the first line is read as data.
        try (CsvRecordParser parser = LOAD.withHeader("c1", "c2").parse(new StringReader("1,2"))) {
            assertEquals(Arrays.asList("c1", "c2"), parser.getHeaderNames());
            assertEquals(Arrays.asList("1", "2"), parser.nextRecord().getValues());
        }
    }

    @Test
    void unclosedQuoteGivesBadRecord() throws Exception {
        // The quote opened in the second record never closes. The rest of the input, newline
        // included, becomes one bad record that keeps its raw text, and the parser then returns
        // null.
        try (CsvRecordParser parser = LOAD.parse(new StringReader("1,2\n3,'open\n4"))) {
            parser.nextRecord();
            Record bad = parser.nextRecord();
            assertFalse(bad.isParsed());
            assertEquals("3,'open\n4", bad.getOriginContent());
            assertNull(parser.nextRecord());
        }
    }

    @Test
    void printedRecordsParseBack() throws Exception {
        Object[] values = {"a'b", "c\\d", 12, null, "x,y\nz", ""};
        // Every quote mode must print a row that parses back to the same values. The number 12
        // comes back as the string "12", and null stays distinct from the empty string.
        for (QuoteMode mode : QuoteMode.values()) {
            CsvFormat format = LOAD.withQuoteMode(mode);
            StringBuilder out = new StringBuilder();
            format.printHeader(out, new Object[] {"h1", "h2"});
            format.printRecord(out, values);
            List<List<Object>> rows = parse(format.withSkipHeaderRecord(true), out.toString());
            assertEquals(Arrays.asList(Arrays.asList("a'b", "c\\d", "12", null, "x,y\nz", "")), rows, mode.name());
        }
        StringBuilder out = new StringBuilder();
        // NON_NUMERIC quotes both header names and escapes the embedded quote with a backslash.
        LOAD.withQuoteMode(QuoteMode.NON_NUMERIC).printHeader(out, new Object[] {"id", "na'me"});
        assertEquals("'id','na\\'me'\n", out.toString());
    }
}
