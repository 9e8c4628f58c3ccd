package com.veldevel.tools.loaddump.parser.record.csv;

import com.veldevel.tools.loaddump.parser.record.ExtendedBufferedReader;
import com.veldevel.tools.loaddump.parser.record.Token;

import java.io.IOException;

/**
 * Cuts CSV text into field tokens. A token ends with the column separator (TOKEN), a line break
 * (EOR) or the end of the input (EOF). The column separator may be several characters long; the
 * quote character is what {@link CsvFormat#getQuoteCharacter()} returns.
 */
public final class CsvLexer implements AutoCloseable {

    /**
     * Stands for "no such character": a non-character code point that never occurs in text.
     */
    static final char DISABLED = '\ufffe';

    /**
     * Never empty, because withColumnSeparator refuses an empty separator.
     */
    private final char[] separator;
    private final char quoteChar;
    private final char escape;
    private final boolean ignoreSurroundingSpaces;
    private final boolean ignoreEmptyLines;
    private final ExtendedBufferedReader reader;
    /**
     * The raw text read since {@link #resetRawContent()}, kept for reporting a bad record.
     */
    private final StringBuilder rawContent = new StringBuilder();

    public CsvLexer(final CsvFormat format, final ExtendedBufferedReader reader) {
        this.separator = format.getColumnSeparator().toCharArray();
        // An unset quote becomes DISABLED. isQuote also checks for DISABLED, so a real U+FFFE in
        // the input is never taken as a quote.
        this.quoteChar = mapNullToDisabled(format.getQuoteCharacter());
        char esc = mapNullToDisabled(format.getEscapeCharacter());
        // An escape equal to the quote would read every closing quote as an escape.
        this.escape = esc == quoteChar ? DISABLED : esc;
        this.ignoreSurroundingSpaces = format.getIgnoreSurroundingSpaces();
        this.ignoreEmptyLines = format.getIgnoreEmptyLines();
        this.reader = reader;
    }

    /**
     * Maps an unset character to {@link #DISABLED}.
     */
    public static char mapNullToDisabled(final Character c) {
        return c == null ? DISABLED : c;
    }

    /**
     * Reads the next field into the token (reset by the caller). A quoted field marks the quote
     * twice on the token when it is closed, once when the input ends inside it.
     */
    public Token nextToken(final Token token) throws IOException {
        int lastChar = reader.getLastChar();
        int c = read();
        if (ignoreEmptyLines) {
            // Blank lines are skipped only at the start of a line or of the input. isEndOfLine
            // takes \r\n as one break.
            while (isStartOfLine(lastChar) && isEndOfLine(c)) {
                lastChar = reader.getLastChar();
                c = read();
            }
        }
        if (ignoreSurroundingSpaces) {
            // isSpace excludes line breaks and the first separator character, so a tab separator
            // is not skipped as a space.
            while (isSpace(c)) {
                c = read();
            }
        }
        // A quote counts only at the start of a field, after any skipped spaces. Later in unquoted
        // text it is content.
        if (isQuote(c)) {
            token.markQuote(c);
            return quotedToken(token);
        }
        while (true) {
            if (isSeparator(c)) {
                token.type = Token.Type.TOKEN;
                break;
            } else if (isEndOfLine(c)) {
                token.type = Token.Type.EOR;
                break;
            } else if (c == -1) {
                token.type = Token.Type.EOF;
                break;
            } else if (isEscape(c)) {
                appendEscaped(token);
            } else {
                token.content.append((char) c);
            }
            c = read();
        }
        if (ignoreSurroundingSpaces) {
            int len = token.content.length();
            // Only unquoted fields reach here, so the spaces inside a quoted field are kept.
            while (len > 0 && Character.isWhitespace(token.content.charAt(len - 1))) {
                len--;
            }
            token.content.setLength(len);
        }
        return token;
    }

    private Token quotedToken(final Token token) throws IOException {
        while (true) {
            int c = read();
            if (isEscape(c)) {
                appendEscaped(token);
            } else if (isQuote(c)) {
                // Inside quotes, "a""b" reads as a"b.
                if (reader.lookAhead() == quoteChar) {
                    // a doubled quote stands for one quote
                    token.content.append((char) read());
                    continue;
                }
                token.markQuote(c);
                // Text between the closing quote and the next separator is kept, spaces dropped.
                while (true) {
                    c = read();
                    if (isSeparator(c)) {
                        token.type = Token.Type.TOKEN;
                        return token;
                    } else if (isEndOfLine(c)) {
                        token.type = Token.Type.EOR;
                        return token;
                    } else if (c == -1) {
                        token.type = Token.Type.EOF;
                        return token;
                    } else if (!Character.isWhitespace(c)) {
                        token.content.append((char) c);
                    }
                }
            } else if (c == -1) {
                token.type = Token.Type.EOF;
                return token;
            } else {
                token.content.append((char) c);
            }
        }
    }

    /**
     * Appends the character after an escape: \n \r \t \b \f become control characters, an escaped
     * separator, quote or escape stands for itself, and any other pair (such as \N) is kept as it is.
     */
    private void appendEscaped(final Token token) throws IOException {
        int c = read();
        if (c == -1) {
            // An escape at the very end of the input is kept as itself.
            token.content.append(escape);
        } else if (isSeparator(c)) {
            token.content.append(separator);
        } else if (c == 'n') {
            token.content.append('\n');
        } else if (c == 'r') {
            token.content.append('\r');
        } else if (c == 't') {
            token.content.append('\t');
        } else if (c == 'b') {
            token.content.append('\b');
        } else if (c == 'f') {
            token.content.append('\f');
        } else if (c == quoteChar || c == escape || c == '\r' || c == '\n') {
            token.content.append((char) c);
        } else {
            // Both characters are kept, so \N reaches CsvRecordParser.toValue unchanged and can
            // match the null string.
            token.content.append(escape).append((char) c);
        }
    }

    private int read() throws IOException {
        int c = reader.read();
        if (c != -1) {
            // The end of input (-1) is not stored in the raw text.
            rawContent.append((char) c);
        }
        return c;
    }

    /**
     * True when c starts the column separator; the rest of the separator is then consumed.
     */
    private boolean isSeparator(final int c) throws IOException {
        if (c != separator[0]) {
            return false;
        }
        for (int i = 1; i < separator.length; i++) {
            // The rest of the separator is looked at without being consumed, so a partial match
            // leaves the input as it was.
            if (reader.lookAhead(i) != separator[i]) {
                return false;
            }
        }
        for (int i = 1; i < separator.length; i++) {
            read();
        }
        return true;
    }

    /**
     * True for \r, \n and \r\n; the \n of a \r\n pair is consumed.
     */
    private boolean isEndOfLine(int c) throws IOException {
        // \r\n is taken as one line end, so it never gives an empty record.
        if (c == '\r' && reader.lookAhead() == '\n') {
            c = read();
        }
        return c == '\n' || c == '\r';
    }

    private boolean isStartOfLine(final int c) {
        // -2: nothing read yet
        return c == '\n' || c == '\r' || c == -2;
    }

    private boolean isSpace(final int c) {
        return c != -1 && c != '\r' && c != '\n' && c != separator[0] && Character.isWhitespace(c);
    }

    private boolean isQuote(final int c) {
        return c == quoteChar && quoteChar != DISABLED;
    }

    private boolean isEscape(final int c) {
        return c == escape && escape != DISABLED;
    }

    public String getRawContent() {
        return rawContent.toString();
    }

    public void resetRawContent() {
        rawContent.setLength(0);
    }

    public long getCharacterPosition() {
        return reader.getPosition();
    }

    public boolean isClosed() {
        return reader.isClosed();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
