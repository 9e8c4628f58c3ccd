/*
 * Formats rows in the CUT text layout: the shared translator calls formatRecord once per column in
 * select order and then appendLineSeparator once per row, and each value, NULL and splitter is
 * written by the format options and constructor flags.
 */
package com.veldevel.tools.loaddump.dumper.translator;

import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;

/**
 * CUT dump 记录打印器: values split by the column splitter, one record per line, as the loader's
 * CutRecordParser reads them. The escape character goes before every character that could start
 * the splitter or the line separator, and before itself, so no value breaks the record.
 */
public class CutRecordTranslator extends AbstractRecordTranslator<StringBuilder> {

    private final String splitter;
    private final String lineSeparator;
    private final String nullString;
    private final Character escape;
    private final boolean removeNewline;
    private final boolean trailingSplitter;

    public CutRecordTranslator(TableInfo tableInfo, ControlManager manager, CsvFormat csvFormat, String splitter,
            boolean removeNewline, boolean ignoreEscape) {
        super(tableInfo, manager);
        this.splitter = splitter;
        // With no record separator the line ends in "\n"; with no null string a SQL NULL is
        // written as an empty field, the same as an empty string.
        this.lineSeparator = csvFormat.getRecordSeparator() == null ? "\n" : csvFormat.getRecordSeparator();
        this.nullString = csvFormat.getNullString() == null ? "" : csvFormat.getNullString();
        // ignoreEscape drops the format's escape, so values are then appended raw.
        this.escape = ignoreEscape ? null : csvFormat.getEscapeCharacter();
        this.removeNewline = removeNewline;
        this.trailingSplitter = csvFormat.getTrailingColumnSeparator();
    }

    @Override
    protected StringBuilder buildRecordPattern(final int columnCount) {
        return new StringBuilder(columnCount * 16);
    }

    @Override
    protected StringBuilder formatRecord(final StringBuilder recordPattern, String columnValue, final int index,
            final boolean hasNext) {
        if (columnValue == null) {
            recordPattern.append(nullString);
        } else {
            if (removeNewline) {
                // Stripping CR and LF before escaping keeps a multi-line value on one line, e.g.
                // "a\r\nb" becomes "ab".
                columnValue = columnValue.replaceAll("[\r\n]", "");
            }
            if (escape == null) {
                recordPattern.append(columnValue);
            } else {
                for (int i = 0; i < columnValue.length(); i++) {
                    char c = columnValue.charAt(i);
                    // Only the first character of the splitter and line separator is checked: with
                    // splitter "||" and escape '\', "a|b" is written "a\|b"; with an escape set,
                    // both must be non-empty for charAt(0).
                    if (c == escape || c == splitter.charAt(0) || c == lineSeparator.charAt(0)) {
                        recordPattern.append(escape.charValue());
                    }
                    recordPattern.append(c);
                }
            }
        }
        if (hasNext || trailingSplitter) {
            recordPattern.append(splitter);
        }
        return recordPattern;
    }

    @Override
    protected StringBuilder appendLineSeparator(final StringBuilder record) {
        return record.append(lineSeparator);
    }
}
