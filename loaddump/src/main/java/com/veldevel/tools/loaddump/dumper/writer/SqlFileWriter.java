package com.veldevel.tools.loaddump.dumper.writer;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;

/**
 * SQL file writer: a "commit;" line follows every commitSize rows of a file.
 */
public class SqlFileWriter extends FlatFileWriterV2 {

    private static final String COMMIT_STMT = "commit;" + System.lineSeparator();
    /**
     * Number of rows between commit lines; the builder leaves it at 0 unless commitSize is called.
     */
    private final int commitSize;

    protected SqlFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding,
            boolean retainEmptyFile, long blockSize, int blockRow, int participant,
            StorageConfig storageConfig, int commitSize) {
        super(filePath, fileName, fileSuffix, fileEncoding, retainEmptyFile, blockSize, blockRow,
                participant, storageConfig);
        this.commitSize = commitSize;
    }

    /**
     * The lock covers both the row and its commit line. Example: with commitSize 500, a commit
     * line follows rows 500 and 1000 of a file.
     */
    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            long byteSize = super.write(line);
            // The row count is 0 after a rollover, which has written its own commit. A commitSize
            // of zero throws ArithmeticException. The commit line is not counted in the returned
            // size.
            if (currentBlockRowCnt > 0 && currentBlockRowCnt % commitSize == 0) {
                // Written through writeInternal, so the commit line is not counted as a row.
                writeInternal(COMMIT_STMT);
            }
            return byteSize;
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void rollover() throws Exception {
        // Each rolled file ends with a commit of its last rows, written before the next file is
        // opened.
        writeInternal(COMMIT_STMT);
        super.rollover();
    }

    public static class Builder extends FlatFileWriterV2.Builder {

        protected int commitSize;

        public Builder commitSize(int commitSize) {
            this.commitSize = commitSize;
            return this;
        }

        @Override
        protected AbstractRollingFileWriterV2 construct() throws Exception {
            return new SqlFileWriter(filePath, fileName, fileSuffix, fileEncoding, retainEmptyFile,
                    blockSize, blockRow, participant, storageConfig, commitSize);
        }
    }
}
