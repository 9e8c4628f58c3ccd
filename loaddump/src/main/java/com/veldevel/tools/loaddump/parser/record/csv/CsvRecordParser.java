package com.veldevel.tools.loaddump.parser.record.csv;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.record.AbstractRowOrientedParser;
import com.veldevel.tools.loaddump.parser.record.ExtendedBufferedReader;
import com.veldevel.tools.loaddump.parser.record.Token;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the records of a CSV text, one record per call of {@link #nextRecord()}.
 */
public class CsvRecordParser extends AbstractRowOrientedParser {

    private final CsvFormat format;
    private final CsvLexer lexer;
    private final List<String> headerNames;
    private final Token reusableToken = new Token();

    /**
     * With skipHeaderRecord the first record is read here and its values are the header names;
     * otherwise the header names are those of the format, if any.
     */
    public CsvRecordParser(final CsvFormat format, final Reader reader) throws IOException {
        Preconditions.checkArgument(format != null, "Input CsvFormat is null");
        Preconditions.checkArgument(reader != null, "Input reader is null");
        this.format = format;
        this.lexer = new CsvLexer(format, new ExtendedBufferedReader(reader));
        if (format.getSkipHeaderRecord()) {
            // The lexer is already set, so nextRecord can run inside the constructor. Empty input
            // gives an empty header list.
            Record header = nextRecord();
            this.headerNames = header == null ? new ArrayList<>() : header.getStringValues();
        } else {
            this.headerNames = format.getHeader() == null ? new ArrayList<>() : Arrays.asList(format.getHeader());
        }
    }

    /**
     * A record whose quoted column is still open at the end of the input comes back unparsed,
     * with its raw text and the cause.
     */
    @Override
    public Record nextRecord() throws IOException {
        lexer.resetRawContent();
        // The position is taken before the first token, so it marks where the record starts.
        final long position = lexer.getCharacterPosition();
        final List<Object> values = new ArrayList<>();
        do {
            reusableToken.reset();
            lexer.nextToken(reusableToken);
            // count is above zero once the token has been marked as quoted at least once.
            boolean quoted = reusableToken.count > 0;
            if (reusableToken.type == Token.Type.EOF) {
                if (quoted && !reusableToken.isQuoteClose()) {
                    return new Record(StringUtils.stripEnd(lexer.getRawContent(), "\r\n"), values,
                            "EOF reached before the quoted column was closed");
                }
                // Only an end of input with nothing read gives null. The input "a," still ends
                // with the record [a, ""].
                if (values.isEmpty() && !quoted && reusableToken.content.length() == 0) {
                    return null;
                }
            }
            // With a trailing separator, the empty unquoted text after the last separator is no
            // column, so "a,b,\n" gives [a, b]. A quoted "" still counts as a column.
            if (reusableToken.type == Token.Type.TOKEN || !format.getTrailingColumnSeparator()
                    || quoted || reusableToken.content.length() > 0) {
                values.add(toValue(reusableToken.content.toString()));
            }
        } while (reusableToken.type == Token.Type.TOKEN);
        return new Record(values, position);
    }

    private String toValue(final String content) {
        final String value = format.getTrim() ? content.trim() : content;
        // The order matters. The null string is tested first, so a null string of "" turns empty
        // columns into null before the empty replacer is tried.
        if (value.equals(format.getNullString())) {
            return null;
        }
        if (value.isEmpty() && format.getEmptyReplacer() != null) {
            return format.getEmptyReplacer();
        }
        if (value.equals(format.getEmptyString())) {
            return "";
        }
        return value;
    }

    /**
     * The header names: the first record with skipHeaderRecord, else the format's header.
     */
    public List<String> getHeaderNames() {
        // The view is read-only, so callers cannot change the parser's header names.
        return Collections.unmodifiableList(headerNames);
    }

    @Override
    public void close() throws Exception {
        this.closed = true;
        lexer.close();
        super.close();
    }
}
