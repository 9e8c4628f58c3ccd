package com.veldevel.tools.loaddump.dumper.writer;

import java.nio.charset.Charset;

/**
 * Base of the file writers: the target folder, the file name without suffix, and the suffix
 * (".csv", ".sql.gz", ...). Subclasses set closed once their close has run.
 */
public abstract class AbstractFileWriter implements AutoCloseable {

    protected final String filePath;
    protected final String fileName;
    protected final String fileSuffix;
    /**
     * Subclasses set this flag only at the end of a successful close, so a close that threw can be
     * retried.
     */
    protected boolean closed;

    protected AbstractFileWriter(String filePath, String fileName, String fileSuffix) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
    }

    /**
     * @return the number of bytes the line adds to the current file
     */
    public abstract long write(Object line) throws Exception;

    public abstract void init() throws Exception;

    @Override
    public abstract void close() throws Exception;

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    protected byte[] getBytes(String value, String charset) {
        // An unknown charset name throws UnsupportedCharsetException, and an illegal one throws
        // IllegalCharsetNameException.
        return value.getBytes(Charset.forName(charset));
    }
}
