package com.veldevel.tools.loaddump.dumper.translator;

import com.veldevel.tools.loaddump.common.enums.QuoteMode;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;

/**
 * CSV dump 记录打印器. Values are written as CsvFormat.printRecord writes them, so that the loader's
 * CsvRecordParser reads them back with the same format; a column counts as numeric (never quoted)
 * by its data type.
 */
public class CsvRecordTranslator extends AbstractRecordTranslator<StringBuilder> {

    private final String columnSeparator;
    private final Character quote;
    private final Character escape;
    private final boolean quoteNonNumeric;
    private final String nullString;
    private final String recordSeparator;
    private final boolean trailingColumnSeparator;

    public CsvRecordTranslator(TableInfo tableInfo, ControlManager manager, CsvFormat csvFormat) {
        super(tableInfo, manager);
        this.columnSeparator = csvFormat.getColumnSeparator();
        this.quote = csvFormat.getQuoteCharacter();
        this.escape = csvFormat.getEscapeCharacter();
        // NON_NUMERIC quoting needs a quote character. Without one, every value takes the unquoted
        // path.
        this.quoteNonNumeric = csvFormat.getQuoteMode() == QuoteMode.NON_NUMERIC && quote != null;
        // Without a null string, a NULL writes nothing between the separators.
        this.nullString = csvFormat.getNullString() == null ? "" : csvFormat.getNullString();
        this.recordSeparator = csvFormat.getRecordSeparator() == null ? "" : csvFormat.getRecordSeparator();
        this.trailingColumnSeparator = csvFormat.getTrailingColumnSeparator();
    }

    @Override
    protected StringBuilder buildRecordPattern(final int columnCount) {
        return new StringBuilder(columnCount * 16);
    }

    @Override
    protected StringBuilder formatRecord(final StringBuilder recordPattern, final String columnValue, final int index,
            final boolean hasNext) {
        if (columnValue == null) {
            recordPattern.append(nullString);
        } else if (quoteNonNumeric && tableInfo.isNeedQuote(columnNames[index])) {
            // Inside the quotes only the quote and the escape need an escape (or a doubled quote
            // when there is no escape); separators and line breaks stay as they are.
            recordPattern.append(quote.charValue());
            for (int i = 0; i < columnValue.length(); i++) {
                char c = columnValue.charAt(i);
                // With quote " and no escape, a"b is written as "a""b". With escape \, it is
                // written as "a\"b".
                if (c == quote || escape != null && c == escape) {
                    recordPattern.append(escape != null ? escape.charValue() : quote.charValue());
                }
                recordPattern.append(c);
            }
            recordPattern.append(quote.charValue());
        } else if (escape == null) {
            recordPattern.append(columnValue);
        } else {
            for (int i = 0; i < columnValue.length(); i++) {
                char c = columnValue.charAt(i);
                // CR and LF become the two-character texts \r and \n, so the record stays on one
                // line.
                if (c == '\r' || c == '\n') {
                    recordPattern.append(escape.charValue()).append(c == '\r' ? 'r' : 'n');
                    continue;
                }
                // The separator test runs before the single-character tests. With separator "||",
                // the value a||b is written as a\||b.
                if (columnValue.startsWith(columnSeparator, i)) {
                    // One escape covers the whole separator, as the lexer reads it.
                    recordPattern.append(escape.charValue()).append(columnSeparator);
                    // Adds one less than the length because the loop's own increment covers the
                    // last character.
                    i += columnSeparator.length() - 1;
                    continue;
                }
                if (c == escape || quote != null && c == quote) {
                    recordPattern.append(escape.charValue());
                }
                recordPattern.append(c);
            }
        }
        // The separator follows every column but the last, and also follows the last one when
        // trailing separators are set.
        if (hasNext || trailingColumnSeparator) {
            recordPattern.append(columnSeparator);
        }
        return recordPattern;
    }

    @Override
    protected StringBuilder appendLineSeparator(final StringBuilder record) {
        return record.append(recordSeparator);
    }
}
