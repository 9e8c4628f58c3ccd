/*
 * Writes SQL text rows through the flat-file writer and appends a commit statement each time the
 * block row count reaches a multiple of commitSize.
 */
package com.veldevel.tools.loaddump.writer.file.local;

/**
 * sql 文件写入器
 */
public class SqlFileWriter extends FlatFileWriterV2 {
    private int commitSize;
    private static final String COMMIT_STMT = "commit;" + System.lineSeparator();

    public SqlFileWriter(String filePath,
            String fileName,
            String fileSuffix,
            String fileEncoding,
            long blockSize,
            int blockRow,
            int participant, int commitSize) {
        super(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant);
        this.commitSize = commitSize;

    }

    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            long byteSize = super.write(line);
            // With commitSize 1000, the statement follows when currentBlockRowCnt is 1000, 2000
            // and so on. A commitSize of 0, the Builder default, makes the modulo throw
            // ArithmeticException. The commit's bytes are not included in the returned count.
            if ((currentBlockRowCnt % commitSize) == 0) {
                writeInternal(COMMIT_STMT);
            }
            return byteSize;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The new value applies from the next write on.
     */
    public void setCommitSize(int commitSize) {
        this.commitSize = commitSize;
    }

    public static class Builder extends FlatFileWriterV2.Builder {

        int commitSize;

        /**
         * commit size
         */
        public Builder commitSize(int commitSize) {
            this.commitSize = commitSize;
            return this;
        }

        public SqlFileWriter build() {
            return new SqlFileWriter(filePath, fileName, fileSuffix, fileEncoding,
                    blockSize, blockRow, participant, commitSize);
        }
    }
}
