/*
 * Parses delimited text from a Reader into Records with the univocity CsvParser. The delimiter and
 * line separator are detected from the input itself, and empty and missing values map to the
 * strings CsvFormat configures. Rows are pulled lazily, one per nextRecord call.
 */
package com.veldevel.tools.loaddump.parser.record.csv;

import com.veldevel.tools.loaddump.parser.record.AbstractRecordParser;
import com.veldevel.tools.loaddump.parser.record.Record;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.IOException;
import java.io.Reader;

public class CsvRecordParserV2 extends AbstractRecordParser {

    private final CsvParser parser;
    private final ResultIterator<String[], ParsingContext> iterator;

    public CsvRecordParserV2(CsvFormat csvFormat, Reader reader) {
        CsvParserSettings settings = new CsvParserSettings();
        // The empty value replaces quoted empty fields and the null value replaces unquoted empty
        // ones.
        settings.setEmptyValue(csvFormat.getEmptyString());
        settings.setNullValue(csvFormat.getNullString());
        settings.setDelimiterDetectionEnabled(true);
        settings.setLineSeparatorDetectionEnabled(true);
        this.parser = new CsvParser(settings);
        this.iterator = parser.iterate(reader).iterator();
    }

    @Override
    public Record nextRecord() throws IOException {
        return new Record(iterator.next());
    }

}
