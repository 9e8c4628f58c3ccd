package com.veldevel.tools.loaddump.parser.record;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Extended BufferedReader
 *
 *
 */
public final class ExtendedBufferedReader extends BufferedReader {

    /**
     * -2 means nothing read yet, -1 means EOF; getCurrentLineNumber relies on both.
     */
    private int lastChar = -2;
    private long eolCounter; // end-of-line counter
    /**
     * Counts chars consumed by read calls; lookAhead restores the stream and leaves this
     * unchanged.
     */
    private long position;
    private boolean closed;


    /**
     * Buffer size comes from the "fs.page" system property, 4096 if unset.
     */
    public ExtendedBufferedReader(final Reader reader) {
        // Buffer size comes from the "fs.page" system property, 4k by default.
        super(reader, Integer.getInteger("fs.page", 4096));
    }

    /**
     * reads and returns the next char from the input stream
     */
    @Override
    public int read() throws IOException {
        int current = super.read();
        // Each CR counts as a line end, and LF counts only when not after CR, so "\r\n" counts
        // once.
        if (current == '\r' || current == '\n' && lastChar != '\r') {
            eolCounter++;
        }
        lastChar = current;
        // Also incremented at EOF (-1), so each read() past the end still adds one.
        position++;
        return lastChar;
    }

    /**
     * Returns last character read, or EOF if end-of-file is reached.
     */
    public int getLastChar() {
        return lastChar;
    }

    /**
     * reads characters into an array. Returns -1 if the end of the stream has been reached
     */
    @Override
    public int read(final char[] buf, final int offset, final int length) throws IOException {
        // delegate to underlying stream
        if (length == 0) {
            return 0;
        }

        final int len = super.read(buf, offset, length);

        if (len > 0) {
            for (int i = offset; i < offset + len; i++) {
                char ch = buf[i];
                if (ch == '\n') {
                    // 13 is CR; the first char is compared with lastChar so a CRLF split across
                    // two reads still counts once.
                    if (13 != (i > offset ? buf[i - 1] : lastChar)) {
                        eolCounter++;
                    }
                } else if (ch == '\r') {
                    eolCounter++;
                }
            }
            // Kept for the next call's CR-LF check and for the line number.
            lastChar = buf[offset + len - 1];
        } else if (len == -1) {
            lastChar = -1; // EOF
        }

        // At EOF len is -1, which lowers position by one.
        position += len;

        return len;
    }

    /**
     * reads a line of text.
     */
    @Override
    public String readLine() throws IOException {
        // delegate to underlying stream
        final String line = super.readLine();

        if (line != null) {
            // readLine drops the terminator, so a LF is recorded and the line is counted once.
            lastChar = '\n'; // needed for counting EOLs (need not match real EOL)
            eolCounter++;
        } else {
            lastChar = -1; // EOF
        }

        return line;
    }

    /**
     * Returns the next character in the current reader without consuming it. So the next call to read() will still
     * return this value.
     */
    public int lookAhead() throws IOException {
        return lookAhead(1);
    }

    /**
     * Returns the next character in the current reader without consuming it. So the next call to read() will still
     * return this value.
     */
    public int lookAhead(int readAheadLimit) throws IOException {
        // The mark allows only readAheadLimit chars to be read before reset.
        super.mark(readAheadLimit);
        int c = -1;
        for (int i = 0; i < readAheadLimit; i++) {
            // Uses super.read so EOL and position counters stay unchanged.
            c = super.read();
        }
        super.reset();
        // Returns the char at offset readAheadLimit, or -1 if it is past EOF or the limit is below
        // 1.
        return c;
    }

    /**
     * read several chars then return last read char.
     *
     * @param limit the skip nums.
     */
    public int skipReads(int limit) throws IOException {
        int ch = -1;
        for (int i = 0; i < limit; i++) {
            // Goes through this.read, so skipped chars update the counters.
            ch = read();
            if (ch == -1) {
                break;
            }
        }
        return ch;
    }

    /**
     * Returns current line number
     */
    public long getCurrentLineNumber() {
        // Check if we are at EOL or EOF or not at all
        if (lastChar == '\r' || lastChar == '\n' || lastChar == -2 || lastChar == -1) {
            // At a line end, before any read, or at EOF, the current line is not yet counted;
            // mid-line adds one.
            return eolCounter;
        }
        return eolCounter + 1;
    }

    /**
     * Returns current position of this reader.
     *
     * @return Position of this reader.
     */
    public long getPosition() {
        return position;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        closed = true;
        // After close, getCurrentLineNumber returns the count without the extra one.
        lastChar = -1;
        super.close();
    }
}
