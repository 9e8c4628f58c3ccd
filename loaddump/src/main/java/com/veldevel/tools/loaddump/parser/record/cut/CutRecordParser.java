package com.veldevel.tools.loaddump.parser.record.cut;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.record.AbstractRowOrientedParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a CUT file: one record per line, values split by a column splitter of one or more
 * characters. The escape character makes the next character literal, so an escaped splitter, line
 * separator or escape character belongs to the value. A value whose text (before unescaping) is the
 * null string gives null, and one that is the empty string gives "". Empty lines are skipped.
 */
public class CutRecordParser extends AbstractRowOrientedParser {

    private final BufferedReader reader;
    private final String columnSplitter;
    /**
     * Null when escapes are ignored (--ignore-escape).
     */
    private final Character escape;
    private final String lineSeparator;
    private final boolean trailingDelimiter;
    private final boolean trim;
    private final String nullString;
    private final String emptyString;
    private long characterPosition;

    private CutRecordParser(Reader reader, Builder builder) {
        this.reader = new BufferedReader(reader);
        this.columnSplitter = builder.columnSplitter;
        this.escape = builder.escape;
        this.lineSeparator = builder.lineSeparator;
        this.trailingDelimiter = builder.trailingDelimiter;
        this.trim = builder.trim;
        this.nullString = builder.nullString;
        this.emptyString = builder.emptyString;
    }

    @Override
    public Record nextRecord() throws IOException {
        List<Object> values = new ArrayList<>();
        // raw keeps the value as written (for the null and empty strings), value the unescaped
        // text. unescapedRun counts the trailing characters of value that were not escaped, so a
        // splitter or separator is matched only on unescaped text.
        StringBuilder raw = new StringBuilder();
        StringBuilder value = new StringBuilder();
        int unescapedRun = 0;
        long start = characterPosition;
        int ch;
        while ((ch = reader.read()) != -1) {
            characterPosition++;
            raw.append((char) ch);
            // The escape makes the next character literal and resets unescapedRun, so that
            // character can never finish a splitter or line separator.
            if (escape != null && ch == escape) {
                int next = reader.read();
                if (next == -1) {
                    // An escape at the end of input is kept as a literal character.
                    value.append((char) ch);
                    break;
                }
                characterPosition++;
                raw.append((char) next);
                value.append((char) next);
                unescapedRun = 0;
                continue;
            }
            value.append((char) ch);
            unescapedRun++;
            // With splitter "||", the input a\||b gives one value a||b: after the escaped '|',
            // only one unescaped '|' follows, fewer than the two the splitter needs.
            if (endsWith(value, unescapedRun, lineSeparator)) {
                cut(raw, value, lineSeparator.length());
                // raw includes escape characters, so a line holding only an escaped character is
                // not taken as empty.
                if (values.isEmpty() && raw.length() == 0) {
                    // An empty line gives no record.
                    unescapedRun = 0;
                    start = characterPosition;
                    continue;
                }
                return closeRecord(values, raw, value, start);
            }
            if (endsWith(value, unescapedRun, columnSplitter)) {
                cut(raw, value, columnSplitter.length());
                values.add(toValue(raw, value));
                raw.setLength(0);
                value.setLength(0);
                unescapedRun = 0;
            }
        }
        // The last line may end without a line separator.
        if (values.isEmpty() && raw.length() == 0) {
            return null;
        }
        return closeRecord(values, raw, value, start);
    }

    /**
     * Adds the last value, unless a trailing delimiter closed the line: then the line ends right
     * after a splitter and the (empty) text after it is no value.
     */
    private Record closeRecord(List<Object> values, StringBuilder raw, StringBuilder value, long start) {
        // With trailingDelimiter, "a|b|\n" gives [a, b]. Without it, the text after the last
        // splitter becomes a third, empty value.
        if (!(trailingDelimiter && raw.length() == 0 && !values.isEmpty())) {
            values.add(toValue(raw, value));
        }
        return new Record(values, start);
    }

    private static boolean endsWith(StringBuilder value, int unescapedRun, String suffix) {
        int len = suffix.length();
        if (unescapedRun < len || value.length() < len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (value.charAt(value.length() - len + i) != suffix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static void cut(StringBuilder raw, StringBuilder value, int len) {
        raw.setLength(raw.length() - len);
        value.setLength(value.length() - len);
    }

    private Object toValue(StringBuilder rawText, StringBuilder value) {
        // The null and empty strings are compared with the text as written, before unescaping, so
        // an escaped form of the null string is not read as null.
        String raw = trim ? rawText.toString().trim() : rawText.toString();
        if (nullString != null && nullString.equals(raw)) {
            return null;
        }
        if (emptyString != null && emptyString.equals(raw)) {
            return "";
        }
        // Trimming is done on the unescaped text, so escaped spaces at the ends are also removed.
        return trim ? value.toString().trim() : value.toString();
    }

    /**
     * Reads past the first line, the file's header.
     */
    private void skipLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int ch;
        while ((ch = reader.read()) != -1) {
            characterPosition++;
            line.append((char) ch);
            // Passing line.length() as the run makes escapes count for nothing here: the header
            // line ends at its first line separator, even an escaped one.
            if (endsWith(line, line.length(), lineSeparator)) {
                return;
            }
        }
    }

    @Override
    public void close() throws Exception {
        if (reader != null) {
            reader.close();
            this.closed = true;
        }
        super.close();
    }

    public static class Builder {

        private String columnSplitter;
        private Character escape;
        private String lineSeparator = "\n";
        private boolean trailingDelimiter;
        private boolean trim;
        private String nullString;
        private String emptyString;
        private boolean skipHeader;

        public Builder withColumnSplitter(String columnSplitter) {
            this.columnSplitter = columnSplitter;
            return this;
        }

        /**
         * Null turns escaping off.
         */
        public Builder withEscape(Character escape) {
            this.escape = escape;
            return this;
        }

        /**
         * Null keeps "\n".
         */
        public Builder withLineSeparator(String lineSeparator) {
            if (lineSeparator != null) {
                this.lineSeparator = lineSeparator;
            }
            return this;
        }

        public Builder withTrailingDelimiter(boolean trailingDelimiter) {
            this.trailingDelimiter = trailingDelimiter;
            return this;
        }

        public Builder withTrim(boolean trim) {
            this.trim = trim;
            return this;
        }

        public Builder withNullString(String nullString) {
            this.nullString = nullString;
            return this;
        }

        public Builder withEmptyString(String emptyString) {
            this.emptyString = emptyString;
            return this;
        }

        public Builder withSkipHeader(boolean skipHeader) {
            this.skipHeader = skipHeader;
            return this;
        }

        public CutRecordParser parse(Reader reader) throws IOException {
            Preconditions.checkArgument(reader != null, "Input reader is null");
            // endsWith matches an empty suffix after every character, so an empty splitter or line
            // separator would cut the input at every character.
            Preconditions.checkArgument(StringUtils.isNotEmpty(columnSplitter), "Column splitter is empty");
            Preconditions.checkArgument(StringUtils.isNotEmpty(lineSeparator), "Line separator is empty");
            CutRecordParser parser = new CutRecordParser(reader, this);
            if (skipHeader) {
                // The header is skipped before the parser is returned, so characterPosition and
                // the first nextRecord already start after it.
                parser.skipLine();
            }
            return parser;
        }
    }
}
