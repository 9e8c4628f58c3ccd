/*
 * Builds fixed-width lines: each column value is fitted to the byte length of its Offset in the
 * configured charset, with no delimiter between fields, and appendLineSeparator closes the line.
 * Values that are too long are cut at a character boundary, while short and null values are padded
 * with spaces.
 */
package com.veldevel.tools.loaddump.dumper.translator;

import com.google.common.base.Strings;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.parser.record.pos.Offset;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * POS dump 记录打印器
 */
public class PosRecordTranslator extends AbstractRecordTranslator<StringBuilder> {

    private final List<Offset> offsets;
    private final String lineSep;
    private final Charset charset;
    private final boolean removeNewline;

    public PosRecordTranslator(TableInfo tableInfo, ControlManager manager, String lineSep, String charsetName,
            boolean removeNewline) {
        super(tableInfo, manager);
        // The offsets are looked up once per table, and formatRecord indexes them by column
        // position.
        this.offsets = controlManager.getOffsets(tableInfo.getSchema(), tableInfo.getTable());
        this.lineSep = lineSep;
        this.charset = Charset.forName(charsetName);
        this.removeNewline = removeNewline;
    }

    @Override
    protected StringBuilder buildRecordPattern(final int columnCount) {
        // 4096 is only an initial capacity; columnCount is not used.
        return new StringBuilder(4096);
    }

    @Override
    protected StringBuilder formatRecord(final StringBuilder recordPattern, final String columnValue, final int index,
            final boolean hasNext) {
        // index selects the Offset for this column; hasNext is not used.
        int len = offsets.get(index).getLength();
        return recordPattern.append(formatFixedLengthString(columnValue, len));
    }

    @Override
    protected StringBuilder appendLineSeparator(final StringBuilder record) {
        return record.append(lineSep);
    }

    private String formatFixedLengthString(String input, int limits) {
        if (input == null) {
            // A null column becomes limits space bytes, so the field keeps its width.
            byte[] bytes = new byte[limits];
            Arrays.fill(bytes, (byte) 0x20);
            return new String(bytes, charset);
        }
        // Line breaks are removed before measuring, so the bytes they would take are freed for
        // other characters.
        if (removeNewline) {
            input = input.replaceAll("[\r\n]", "");
        }
        byte[] inputBytes = input.getBytes(charset);
        // Truncation walks the characters, adds each one's encoded size, and stops before the
        // total would exceed limits, so a multi-byte character is never split; a surrogate pair is
        // sized as a single unit.
        if (inputBytes.length > limits) {
            int charPos = 0;
            int totalCharBytes = 0;
            char[] chars = input.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (Character.isSurrogate(chars[i])) {
                    if (Character.isHighSurrogate(chars[i]) && (i + 1) < chars.length && Character
                            .isLowSurrogate(chars[i + 1])) {
                        char[] temp = new char[] {chars[i], chars[i + 1]};
                        int emojiBytes = new String(temp).getBytes(charset).length;
                        int tempCurrBytes = totalCharBytes + emojiBytes;
                        if (tempCurrBytes > limits) {
                            break;
                        }
                        charPos += 2;
                        totalCharBytes = tempCurrBytes;
                    }
                } else {
                    int charBytes = String.valueOf(chars[i]).getBytes(charset).length;
                    int tempCurrBytes = totalCharBytes + charBytes;
                    if (tempCurrBytes > limits) {
                        break;
                    }
                    charPos++;
                    totalCharBytes = tempCurrBytes;
                }
            }
            String value = input.substring(0, charPos);
            // For example, in UTF-8 with limits 4, "ab" followed by a three-byte character would
            // reach 5 bytes, so the result is "ab" plus two spaces.
            return (totalCharBytes < limits) ? value + Strings.repeat(" ", limits - totalCharBytes) : value;
        } else {
            // Short values are copied byte for byte and the rest is filled with spaces, so "ab"
            // with limits 5 becomes "ab" followed by three spaces.
            byte[] resultBytes = new byte[limits];
            System.arraycopy(inputBytes, 0, resultBytes, 0, inputBytes.length);
            for (int i = inputBytes.length; i < limits; i++) {
                resultBytes[i] = 0x20;
            }
            return new String(resultBytes, charset);
        }
    }
}
