package com.veldevel.tools.loaddump.parser.record;

/**
 * represents a token
 *
 *
 */
public class Token {

    private static final int INITIAL_TOKEN_LENGTH = 64;

    /**
     * Reused across tokens; reset clears it without dropping capacity.
     */
    public final StringBuilder content = new StringBuilder(INITIAL_TOKEN_LENGTH);

    public Type type = Type.INVALID;

    public boolean isReady;

    /**
     * Quote character
     */
    public int firstQuote = -1;

    /**
     * nums of quote chars
     */
    public int count = 0;

    public void reset() {
        content.setLength(0);
        type = Type.INVALID;
        isReady = false;
        firstQuote = -1;
        count = 0;
    }

    /**
     * Only the first quote char seen is tracked; other quote chars are ignored for the count.
     */
    public void markQuote(int ch) {
        if (firstQuote == -1) {
            firstQuote = ch;
        }
        if (firstQuote == ch) {
            count++;
        }
    }

    public boolean isQuoteClose() {
        // Closed when an even, nonzero number of matching quotes has been seen, for example 2 or
        // 4, but not 0 or 3.
        return (count != 0 && ((count & 1) == 0));
    }

    /**
     * Trimmed token content.
     */
    public String trimToString() {
        return content.toString().trim();
    }

    @Override
    public String toString() {
        return type.name() + " [" + content.toString() + "]";
    }

    /**
     * Token Type
     */
    public enum Type {

        // Start with an invalid token.
        INVALID,
        // Token with content
        TOKEN,
        // End of the file
        EOF,
        // End of Row
        EOL,
        // End of Record
        EOR,
        // End of SQL
        EOS,
        // Comment by --
        COMMENT
    }

}
