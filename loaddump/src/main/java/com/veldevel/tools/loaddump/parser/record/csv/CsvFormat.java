package com.veldevel.tools.loaddump.parser.record.csv;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.QuoteMode;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings of a CSV file, immutable: each {@code with} method returns a changed copy.
 *
 * <p>The column separator is set with {@link #withColumnSeparator(String)} and may be several
 * characters long; {@link #getQuoteCharacter()} is the character that encloses (quotes) a column.</p>
 */
public final class CsvFormat implements Cloneable {

    /**
     * MySQL text files: tab separated, escape \, NULL written as \N, no quote, records ended by \n.
     */
    public static final CsvFormat MYSQL = new CsvFormat();

    /**
     * These defaults are the MYSQL settings, because MYSQL is built by the bare constructor and
     * every with method starts from a clone of an existing format.
     */
    private String columnSeparator = "\t";
    private Character quoteCharacter;
    private QuoteMode quoteMode = QuoteMode.NONE;
    private Character escapeCharacter = '\\';
    private String recordSeparator = "\n";
    private String nullString = "\\N";
    private String emptyString;
    private String emptyReplacer;
    /**
     * Replaced whole by withHeader and never written into, so the shallow copies made by copy()
     * can share one array.
     */
    private String[] header;
    private boolean skipHeaderRecord;
    private boolean ignoreEmptyLines;
    private boolean ignoreSurroundingSpaces;
    private boolean trim;
    private boolean trailingColumnSeparator;

    private CsvFormat() {
    }

    /**
     * True when the text holds a line break (\r or \n).
     */
    public static boolean isLineBreak(final String s) {
        // StringUtils.containsAny gives false for null or empty text.
        return StringUtils.containsAny(s, '\r', '\n');
    }

    /**
     * The first character of the text, or null for null or empty text.
     */
    public Character toChar(final String s) {
        return StringUtils.isEmpty(s) ? null : s.charAt(0);
    }

    public CsvFormat withColumnSeparator(final String columnSeparator) {
        // CsvLexer reads the first character of the separator, so an empty separator is refused
        // here.
        Preconditions.checkArgument(StringUtils.isNotEmpty(columnSeparator), "The column separator is empty");
        CsvFormat format = copy();
        format.columnSeparator = columnSeparator;
        return format;
    }

    public CsvFormat withQuote(final Character quoteCharacter) {
        CsvFormat format = copy();
        format.quoteCharacter = quoteCharacter;
        return format;
    }

    public CsvFormat withQuoteMode(final QuoteMode quoteMode) {
        CsvFormat format = copy();
        format.quoteMode = quoteMode;
        return format;
    }

    public CsvFormat withEscape(final Character escapeCharacter) {
        CsvFormat format = copy();
        format.escapeCharacter = escapeCharacter;
        return format;
    }

    public CsvFormat withRecordSeparator(final String recordSeparator) {
        CsvFormat format = copy();
        format.recordSeparator = recordSeparator;
        return format;
    }

    /**
     * A column equal to this text is read as null, and null is printed as it.
     */
    public CsvFormat withNullString(final String nullString) {
        CsvFormat format = copy();
        format.nullString = nullString;
        return format;
    }

    /**
     * A column equal to this text is read as the empty string.
     */
    public CsvFormat withEmptyString(final String emptyString) {
        CsvFormat format = copy();
        format.emptyString = emptyString;
        return format;
    }

    /**
     * When set, an empty column is read as this text.
     */
    public CsvFormat withEmptyReplacer(final String emptyReplacer) {
        CsvFormat format = copy();
        format.emptyReplacer = emptyReplacer;
        return format;
    }

    public CsvFormat withHeader(final String... header) {
        CsvFormat format = copy();
        // The array is cloned so that later changes to the caller's array do not reach this
        // format.
        format.header = header == null ? null : header.clone();
        return format;
    }

    /**
     * The header is the column labels of the result set.
     */
    public CsvFormat withHeader(final ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        // JDBC columns are numbered from 1, so label i + 1 goes into slot i.
        String[] labels = new String[metaData.getColumnCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = metaData.getColumnLabel(i + 1);
        }
        return withHeader(labels);
    }

    /**
     * When reading, the first record is the header (see {@link CsvRecordParser#getHeaderNames()});
     * when writing, no header is printed.
     */
    public CsvFormat withSkipHeaderRecord(final boolean skipHeaderRecord) {
        CsvFormat format = copy();
        format.skipHeaderRecord = skipHeaderRecord;
        return format;
    }

    public CsvFormat withIgnoreEmptyLines(final boolean ignoreEmptyLines) {
        CsvFormat format = copy();
        format.ignoreEmptyLines = ignoreEmptyLines;
        return format;
    }

    /**
     * Spaces around an unquoted column and between a separator and a quote are dropped.
     */
    public CsvFormat withIgnoreSurroundingSpaces(final boolean ignoreSurroundingSpaces) {
        CsvFormat format = copy();
        format.ignoreSurroundingSpaces = ignoreSurroundingSpaces;
        return format;
    }

    /**
     * Every column read, quoted or not, is trimmed.
     */
    public CsvFormat withTrim(final boolean trim) {
        CsvFormat format = copy();
        format.trim = trim;
        return format;
    }

    /**
     * Each line ends with a column separator, which ends no column.
     */
    public CsvFormat withTrailingColumnSeparator(final boolean trailingColumnSeparator) {
        CsvFormat format = copy();
        format.trailingColumnSeparator = trailingColumnSeparator;
        return format;
    }

    public CsvRecordParser parse(final Reader reader) throws IOException {
        return new CsvRecordParser(this, reader);
    }

    /**
     * Prints the header names as one record, with the record separator.
     */
    public void printHeader(final Appendable out, final Object[] header) throws IOException {
        printRecord(out, header);
    }

    /**
     * Prints the values as one record, with the record separator. Null is printed as the null
     * string; in {@link QuoteMode#NON_NUMERIC} every non-numeric value is quoted, otherwise the
     * separator, quote, escape and line breaks in a value are escaped.
     */
    public void printRecord(final Appendable out, final Object... values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                // A separator goes only between values. A single value prints none, and no values
                // print only the trailing separator, if set, and the record separator.
                out.append(columnSeparator);
            }
            print(out, values[i]);
        }
        if (trailingColumnSeparator) {
            out.append(columnSeparator);
        }
        // A null record separator writes the records with nothing between them.
        if (recordSeparator != null) {
            out.append(recordSeparator);
        }
    }

    private void print(final Appendable out, final Object value) throws IOException {
        if (value == null) {
            // With no null string, null prints as empty text, the same as an empty value.
            out.append(nullString == null ? "" : nullString);
            return;
        }
        String s = value.toString();
        // Numbers are never quoted. Without a quote character, NON_NUMERIC falls through to plain
        // escaping.
        if (quoteMode == QuoteMode.NON_NUMERIC && quoteCharacter != null && !(value instanceof Number)) {
            out.append(quoteCharacter);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // With quote " and no escape, a"b prints as "a""b". With escape \ it prints as
                // "a\"b".
                if (c == quoteCharacter || escapeCharacter != null && c == escapeCharacter) {
                    // an escape, or a doubled quote when there is none
                    out.append(escapeCharacter != null ? escapeCharacter : quoteCharacter);
                }
                out.append(c);
            }
            out.append(quoteCharacter);
            return;
        }
        if (escapeCharacter == null) {
            out.append(s);
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r' || c == '\n') {
                // A line break is written as the escape plus r or n, which CsvLexer.appendEscaped
                // turns back into the control character.
                out.append(escapeCharacter).append(c == '\r' ? 'r' : 'n');
                continue;
            }
            // Only the first character of each separator match gets an escape. With separator
            // "||", a||b prints as a\||b, and CsvLexer reads that back as one column.
            if (c == escapeCharacter || quoteCharacter != null && c == quoteCharacter
                    || s.startsWith(columnSeparator, i)) {
                out.append(escapeCharacter);
            }
            out.append(c);
        }
    }

    private CsvFormat copy() {
        try {
            // The class implements Cloneable, so this exception cannot be thrown. A shallow copy
            // is enough because no field is changed in place.
            return (CsvFormat) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getColumnSeparator() {
        return columnSeparator;
    }

    /**
     * The quote character, which encloses a column (not the column separator).
     */
    public Character getQuoteCharacter() {
        return quoteCharacter;
    }

    public QuoteMode getQuoteMode() {
        return quoteMode;
    }

    public Character getEscapeCharacter() {
        return escapeCharacter;
    }

    public String getRecordSeparator() {
        return recordSeparator;
    }

    public String getNullString() {
        return nullString;
    }

    public String getEmptyString() {
        return emptyString;
    }

    public String getEmptyReplacer() {
        return emptyReplacer;
    }

    public String[] getHeader() {
        // A copy is returned, so a caller cannot change the header of a shared format.
        return header == null ? null : header.clone();
    }

    public boolean getSkipHeaderRecord() {
        return skipHeaderRecord;
    }

    public boolean getIgnoreEmptyLines() {
        return ignoreEmptyLines;
    }

    public boolean getIgnoreSurroundingSpaces() {
        return ignoreSurroundingSpaces;
    }

    public boolean getTrim() {
        return trim;
    }

    public boolean getTrailingColumnSeparator() {
        return trailingColumnSeparator;
    }
}
