/*
 * Writes SQL lines to an OSS object through the parent's buffered append path and inserts a commit
 * statement after every commitSize rows. write holds the inherited lock across both the parent
 * write and the commit, so no other line can land between a row and its commit.
 */
package com.veldevel.tools.loaddump.writer.file.oss;

import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;

public class OssSqlFileWriter extends OssFlatFileWriter {

    /**
     * Ends with the platform line separator, so output line endings depend on the host system.
     */
    private static final String COMMIT_STMT = "commit;" + System.lineSeparator();
    private int commitSize;

    public OssSqlFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding,
                            long blockSize, int blockRow, int participant, int commitSize,
                            OssStorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant, storageConfig);
        this.commitSize = commitSize;
    }

    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            long byteSize = super.write(line);
            // Uses the row count after the parent write; with commitSize 1000, commits follow rows
            // 1000, 2000 and so on. commitSize must be non-zero, since zero makes the modulo throw
            // ArithmeticException. The commit bytes count toward the block size but not the
            // returned value.
            if (currentBlockRowCnt % commitSize == 0) {
                currentBlockSize += writeInternal(COMMIT_STMT);
            }
            return byteSize;
        } finally {
            lock.unlock();
        }
    }

    /**
     * A new value applies from the next write onward.
     */
    public void setCommitSize(int commitSize) {
        this.commitSize = commitSize;
    }

    public static class Builder extends OssFlatFileWriter.Builder {

        @SuppressWarnings("all")
        int commitSize;

        public OssSqlFileWriter.Builder commitSize(int commitSize) {
            this.commitSize = commitSize;
            return this;
        }

        @SuppressWarnings("all")
        @Override
        public OssSqlFileWriter build() {
            return new OssSqlFileWriter(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow,
                    participant, commitSize, storageConfig);
        }
    }

}
