/*
 * Checks that CsvFileDivider only places split offsets on record boundaries. The test builds a CSV
 * file whose records span lines and contain quotes, escapes and NULL markers. It divides the file,
 * parses each byte range on its own, and requires the joined records to equal a parse of the whole
 * file.
 */
package com.veldevel.tools.loaddump.loader.divider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.parser.record.csv.CsvRecordParser;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvFileDividerTest {

    /**
     * Parses text with the given format and returns each record's values, closing the parser
     * afterwards.
     */
    static List<List<Object>> parse(CsvFormat format, String text) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (CsvRecordParser parser = format.parse(new StringReader(text))) {
            parser.iterator().forEachRemaining(r -> rows.add(r.getValues()));
        }
        return rows;
    }

    @Test
    void blocksParseToTheRecordsOfTheWholeFile(@TempDir Path dir) throws Exception {
        StringBuilder text = new StringBuilder("id,name\n");
        // Each of the 300 records has an embedded newline, a comma, doubled and backslash-escaped
        // quotes inside the quoted field, a \N field and a CRLF ending. A divider that split on
        // plain newlines would cut records apart.
        for (int i = 0; i < 300; i++) {
            text.append(i).append(",'two\nlines, ''quoted'' \\' ").append(i).append("',\\N\r\n");
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(dir.resolve("t.csv"), bytes);
        // Only the path and object name are supplied; the divider needs nothing else from the
        // resource here.
        ResourceV2 resource = new ResourceV2() {
            @Override
            public String getPath() {
                return file.toString();
            }

            @Override
            public String getObjectName() {
                return "t";
            }
        };
        CsvFormat format = CsvFormat.MYSQL.withColumnSeparator(",").withQuote('\'').withIgnoreEmptyLines(true)
                .withSkipHeaderRecord(true);

        // More than five pieces must come out of this file.
        List<SubFile> subFiles = new CsvFileDivider(1000, format).divideFile(resource);

        assertTrue(subFiles.size() > 5);
        List<List<Object>> joined = new ArrayList<>();
        for (int i = 0; i < subFiles.size(); i++) {
            // Each piece runs from its own offset to the next piece's offset, and the last piece
            // runs to the end of the file.
            int start = (int) subFiles.get(i).getOffset();
            int end = i + 1 < subFiles.size() ? (int) subFiles.get(i + 1).getOffset() : bytes.length;
            String chunk = new String(bytes, start, end - start, StandardCharsets.UTF_8);
            // Only the first piece starts with the header line, so only it skips a header record.
            joined.addAll(parse(format.withSkipHeaderRecord(i == 0), chunk));
        }
        List<List<Object>> whole = parse(format, text.toString());
        // Checking 300 first proves the whole-file parse found every record before it is used as
        // the reference.
        assertEquals(300, whole.size());
        assertEquals(whole, joined);
    }
}
