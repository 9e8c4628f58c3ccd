/*
 * Writes SQL statements to HDFS and adds a commit line after every commitSize rows of a block.
 * Under the lock, write sends the row through the flat writer and then checks the block's row
 * count.
 */
package com.veldevel.tools.loaddump.writer.file.hdfs;

import com.veldevel.tools.loaddump.common.model.storage.remote.hdfs.HdfsStorageConfig;

public class HdfsSqlFileWriter extends HdfsFlatFileWriter {

    /**
     * The line ends with the platform line separator, so the next statement starts on its own
     * line.
     */
    private static final String COMMIT_STMT = "commit;" + System.lineSeparator();

    private int commitSize;

    public HdfsSqlFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding,
                             long blockSize, int blockRow, int participant, int commitSize, HdfsStorageConfig conf) {
        super(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant, conf);
        this.commitSize = commitSize;
    }

    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            long byteSize = super.write(line);
            // With commitSize 1000, a commit follows rows 1000, 2000 and so on, counted after
            // super.write returns. commitSize must be non-zero, because 0 makes the modulo throw
            // ArithmeticException.
            if (currentBlockRowCnt % commitSize == 0) {
                writeInternal(COMMIT_STMT);
            }
            return byteSize;
        } finally {
            lock.unlock();
        }
    }

    public void setCommitSize(int commitSize) {
        // A new value is used from the next write's check onward.
        this.commitSize = commitSize;
    }

    public static class Builder extends HdfsFlatFileWriter.Builder {

        int commitSize;

        public Builder commitSize(int commitSize) {
            this.commitSize = commitSize;
            return this;
        }

        @Override
        public HdfsSqlFileWriter build() {
            return new HdfsSqlFileWriter(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant, commitSize, storageConfig);
        }
    }

}
