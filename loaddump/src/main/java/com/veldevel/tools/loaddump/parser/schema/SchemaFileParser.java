/*
 * Splits SQL script text into single statements, following MySQL-style delimiter commands and
 * dropping comments. Each batchReadSql overload drops blank lines, trims the rest, switches the
 * delimiter on a delimiter line and hands every other line to addLine. addLine appends kept text
 * to a shared buffer and adds a statement to the list whenever the delimiter is reached outside
 * strings and comments. The open quote, the comment flag and the delimiter are instance fields, so
 * they carry over between lines and between calls on the same instance. Text left in the buffer at
 * end of input becomes the last statement, and blank entries are filtered out.
 */
package com.veldevel.tools.loaddump.parser.schema;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

/**
 * DDL 文件解析器
 */
public class SchemaFileParser {

    /**
     * When set, a backslash inside a string is plain text, '#' does not start a comment, and a
     * delimiter that is a line's last character ends the statement even inside an open string.
     */
    private final boolean oracleMode;

    private static final String DEFAULT_DELIMITER = ";";
    private static final String DELIMITER_NAME = "delimiter";
    /**
     * Matches a whole trimmed line such as "DELIMITER $$", in any case; the new delimiter is the
     * text after the first space, here "$$".
     */
    private static final String DELIMTIER_DEF_REGEX = "(?i)delimiter\\s+(.)+";
    /**
     * Eight, one less than the length of "delimiter"; isDelimiterCommand needs a length of at
     * least this.
     */
    private static final int DELIMITER_NAME_LEN = DELIMITER_NAME.length() - 1;

    /**
     * Quote character of the string currently open, or '\0' outside strings; kept between lines so
     * a literal that spans lines stays a string.
     */
    private char instring = '\0';
    private boolean mlcomment = false;
    /**
     * Reset to ";" each time a statement is emitted, so a custom delimiter holds only until the
     * next statement ends.
     */
    private String delimiter = DEFAULT_DELIMITER;


    public SchemaFileParser(boolean isOracleMode) {
        this.oracleMode = isOracleMode;
    }

    public List<String> batchReadSql(String filePath, String fileEncoding) throws Exception {
        return batchReadSql(new File(filePath), fileEncoding);
    }

    public List<String> batchReadSql(File file, String fileEncoding) throws Exception {
        checkFileState(file);
        List<String> sqls = new ArrayList<>();
        try (LineIterator iter = FileUtils.lineIterator(file, fileEncoding)) {
            StringBuilder buffer = new StringBuilder();
            while (iter.hasNext()) {
                String line = iter.nextLine();
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                line = line.trim();
                if (line.matches(DELIMTIER_DEF_REGEX)) {
                    delimiter = line.substring(line.indexOf(' ')).trim();
                    continue;
                }
                addLine(sqls, buffer, line, false);
            }
            // Whatever follows the last delimiter becomes the final statement; if blank, the
            // filter below removes it.
            sqls.add(buffer.toString());
        }
        return sqls.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    private void checkFileState(File file) {
        Preconditions.checkArgument(file != null, "Input file is null");
        Preconditions.checkArgument(file.exists(), "Input file: \"%s\" is not found", file.getPath());
        Preconditions.checkArgument(!file.isHidden(), "Input file: \"%s\" is hidden", file.getPath());
        Preconditions.checkArgument(file.canRead(), "Input file: \"%s\" can't read", file.getPath());
    }


    public List<String> batchReadSql(InputStream inputStream, String fileEncoding) throws Exception {
        return batchReadSql(new InputStreamReader(inputStream, fileEncoding));
    }

    /**
     * Same loop as the File overload; closing the BufferedReader also closes the given reader.
     */
    public List<String> batchReadSql(Reader reader) throws Exception {
        List<String> sqls = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(reader)) {
            StringBuilder buffer = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                line = line.trim();
                if (line.matches(DELIMTIER_DEF_REGEX)) {
                    delimiter = line.substring(line.indexOf(' ')).trim();
                    continue;
                }
                addLine(sqls, buffer, line, false);
            }
            sqls.add(buffer.toString());
        }
        return sqls.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }


    public void addLine(List<String> sqls, StringBuilder buffer, String line, boolean truncated) {
        SSC ssc = SSC.NONE;
        char inchar = '\0';
        int eof = line.length();
        int delimLength = delimiter.length();
        int pos = 0;
        int out = 0;
        boolean needspace = false;

        char[] lines = line.toCharArray();
        // The trailing '\0' keeps lookahead at pos + 1 in bounds, and a pos + 2 read runs only
        // after pos + 1 matched a non-NUL character, so it stays in bounds too.
        lines = Arrays.copyOf(lines, eof + 1);
        lines[eof] = '\0';
        boolean isOracleMode = isOracleMode();

        // Kept characters are compacted to the front of the same array at index out, which never
        // passes pos, and flushed to buffer before each comment or delimiter.
        for (pos = out = 0; pos < eof; pos++) {
            inchar = lines[pos];
            // backslash escape
            if (!mlcomment && inchar == '\\' && !(instring != 0 && isOracleMode)) {
                // Outside strings the backslash and the next character are both dropped unless it
                // is N; inside a string both are kept. For example x\y outside quotes yields x.
                pos++;
                inchar = lines[pos];
                if (inchar == 0) {
                    break;
                }
                if (instring != 0 || inchar == 'N') { // \N is MySQL null char.
                    lines[out++] = '\\';
                    if (inchar == '`' && instring == inchar) { // ` is escaped in backquoted string
                        // Stepping back makes the next pass reread the backtick, which matches
                        // instring and closes the string.
                        pos--;
                    } else {
                        lines[out++] = inchar;
                    }
                }
            } else if (!mlcomment && (((instring != 0 && isOracleMode && pos + 1 == eof) || instring == 0)
                       && ssc != SSC.HINT && (isPrefix(lines, pos, delimiter)))) {
                // pos jumps past the delimiter, and the text kept so far moves to buffer.
                pos += delimLength;
                if (out != 0) {
                    buffer.append(lines, 0, out);
                    out = 0;
                }
                // If the text starts with the word delimiter in any case, the rest of the line is
                // skipped and nothing is emitted.
                if (isDelimiterCommand(lines, pos)) {
                    return;
                } else {
                    sqls.add(buffer.toString());
                    // Offsets the loop's pos++ so the character right after the delimiter is
                    // examined next.
                    pos--;

                    if (isOracleMode) {
                        // 解析到终止符时直接将 instring = 0，表示没有在字符串中
                        instring = 0;
                    }

                    buffer.setLength(0);
                    delimiter = DEFAULT_DELIMITER;
                }
            } else {
                // -- counts as a comment only before whitespace or line end, so --x is kept as
                // text.
                if (!mlcomment && instring == 0 && ((inchar == '#' && !isOracleMode()) || (inchar == '-'
                        && lines[pos + 1] == '-' && (Character.isWhitespace(lines[pos + 2]) || lines[pos + 2] == 0)))) {
                    // Flush everything up to this point and ignore the rest
                    if (out != 0) {
                        buffer.append(lines, 0, out);
                        out = 0;
                    }
                    break;
                }
                if (instring == 0 && inchar == '/' && lines[pos + 1] == '*' && lines[pos + 2] != '!'
                        && lines[pos + 2] != '+' && ssc != SSC.HINT) {
                    pos++;
                    mlcomment = true;
                    if (out != 0) {
                        buffer.append(lines, 0, out);
                        out = 0;
                    }
                } else if (mlcomment && ssc.getValue() == 0 && inchar == '*' && lines[pos + 1] == '/') {
                    pos++;
                    mlcomment = false;
                    // If we have been inside comment in a middle of a line we need to tell parser that previous and next
                    // tokens are separated
                    if (out != 0) {
                        buffer.append(lines, 0, out);
                        out = 0;
                    }
                    needspace = true;

                } else {
                    if (instring == 0 && inchar == '/' && lines[pos + 1] == '*') {
                        if (lines[pos + 2] == '!') {
                            // Inside a hint, quotes do not open strings and the delimiter does not
                            // end the statement.
                            ssc = SSC.CONDITIONAL;
                        } else if (lines[pos + 2] == '+') {
                            ssc = SSC.HINT;
                        }
                    } else if (instring == 0 && ssc.getValue() != 0 && inchar == '*' && lines[pos + 1] == '/') {
                        ssc = SSC.NONE;
                        lines[out++] = lines[pos++]; // copy the "*"; the "/" is copied below
                        inchar = lines[pos];
                    }

                    // A matching quote closes the string; quotes of another kind inside it are
                    // plain characters.
                    if (inchar == instring) {
                        instring = 0;
                        // 'single' or "double" or `backtick`
                    } else if (!mlcomment && instring == 0 && ssc != SSC.HINT
                               && (inchar == '\'' || inchar == '"' || inchar == '`')) {
                        instring = inchar;
                    }

                    // 忽略注释
                    if (!mlcomment) {
                        // Add a space to separate tokens when having removed /**/
                        if (needspace && !Character.isWhitespace(inchar)) {
                            lines[out++] = ' ';
                        }
                        needspace = false;
                        lines[out++] = inchar;
                    }
                }
            }
        }
        // The kept text goes to buffer with a newline, unless the line is a delimiter command
        // outside strings and comments; while a comment is still open nothing is appended.
        if (out != 0 || buffer.length() != 0) {
            int length = out;
            if ((!isDelimiterCommand(lines, length) || instring != 0 || mlcomment)) {
                lines[out++] = '\n';
                length++;
            }
            if (!mlcomment) {
                buffer.append(lines, 0, length);
            }
        }
        // Also ends a statement whose delimiter a line comment hid: select 1 -- x; yields "select
        // 1 \n". When the delimiter was already handled, this adds an empty entry that the final
        // filter drops.
        if (!mlcomment && instring == 0 && line.endsWith(delimiter) && !isDelimiterCommand(lines, pos)) {
            sqls.add(buffer.toString());
            buffer.setLength(0);
            delimiter = DEFAULT_DELIMITER;
        }
    }

    private boolean isDelimiterCommand(char[] line, int length) {
        // Lowercases the whole array, trailing '\0' included, with the default locale and tests
        // for a delimiter prefix.
        String delimiter = new String(line).toLowerCase(Locale.getDefault());
        return length >= DELIMITER_NAME_LEN && (DELIMITER_NAME.equals(delimiter) || delimiter
                .startsWith(DELIMITER_NAME));
    }

    private boolean isPrefix(char[] line, int pos, String delim) {
        // Compares against the rest of the array including the '\0' sentinel, so a match cannot
        // run past the line end.
        return new String(line, pos, line.length - pos).startsWith(delim);
    }


    public boolean isOracleMode() {
        return oracleMode;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public enum SSC {
        NONE(0),
        HINT(1),
        CONDITIONAL(2);

        private final int value;

        SSC(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
