/*
 * Presents a RandomAccessFile as an InputStream that reads from the file's current pointer. It
 * stops after a fixed number of bytes, or at end of file when the size is negative. The pos
 * counter tracks bytes consumed through this stream, and each read, skip and available check
 * compares it with max. Closing closes the underlying file unless setPropagateClose(false) was
 * called, in which case the file stays open.
 */
package com.veldevel.tools.loaddump.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class BoundedRandomInputStream extends InputStream {

    private final RandomAccessFile raf;
    /**
     * Byte limit counted from where this stream starts reading; -1, as set by the one-argument
     * constructor, means no limit.
     */
    private final long max;
    private long pos = 0;
    private long mark = -1;
    private boolean propagateClose = true;


    public BoundedRandomInputStream(RandomAccessFile raf) {
        this(raf, -1);
    }

    public BoundedRandomInputStream(RandomAccessFile raf, long size) {
        max = size;
        this.raf = raf;
    }

    @Override
    public int read() throws IOException {
        if (max >= 0 && pos >= max) {
            return -1;
        }
        int result = raf.read();
        pos++;
        return result;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (max >= 0 && pos >= max) {
            return -1;
        }
        // Caps the request at the bytes left: with max 10, pos 8 and len 5, at most 2 bytes are
        // read; the value never exceeds len, so the int cast keeps it intact.
        long maxRead = (max >= 0) ? Math.min(len, max - pos) : len;
        int bytesRead = raf.read(b, off, (int) maxRead);
        if (bytesRead == -1) {
            return -1;
        }
        pos += bytesRead;
        return bytesRead;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping is capped at the remaining bytes in the same way and done by seeking, so no
        // data is read.
        long toSkip = (max >= 0) ? Math.min(n, max - pos) : n;
        pos += toSkip;
        // seek takes an absolute file offset, so the skip is added to the current file pointer.
        raf.seek(raf.getFilePointer() + toSkip);
        return toSkip;
    }

    @Override
    public int available() throws IOException {
        if (max >= 0 && pos >= max) {
            return 0;
        }
        // An unbounded stream reports the bytes between the file pointer and the file length,
        // floored at zero and capped at Integer.MAX_VALUE for large files.
        long remaining = (max >= 0) ? max - pos : Math.max(0, raf.length() - raf.getFilePointer());
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    @Override
    public String toString() {
        return raf.toString();
    }

    @Override
    public void close() throws IOException {
        if (propagateClose) {
            raf.close();
        }
    }

    public synchronized void reset() throws IOException {
        this.pos = mark;
    }

    public synchronized void mark(int readlimit) {
        this.mark = pos;
    }

    /**
     * Tells if this file supports marking.
     * <p>
     * Marking is not supported.
     */
    public boolean markSupported() {
        return false;
    }

    public boolean isPropagateClose() {
        return propagateClose;
    }

    public void setPropagateClose(boolean propagateClose) {
        this.propagateClose = propagateClose;
    }

}
