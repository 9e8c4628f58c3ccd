/*
 * Prepends a header to the lines this writer sends to an OSS object through the parent's buffered
 * append path. write holds the inherited lock and, whenever currentBlockSize is zero, first writes
 * the header with writeInternal and adds its byte count to currentBlockSize, then passes the line
 * to the parent write. The header comes from the constructor or Builder and can be replaced
 * through setCsvHeader.
 */
package com.veldevel.tools.loaddump.writer.file.oss;

import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.writer.file.CsvWriter;

public class OssCsvFileWriter extends OssFlatFileWriter implements CsvWriter {

    private String header;

    public OssCsvFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding, String header,
                            long blockSize, int blockRow, int participant, OssStorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant, storageConfig);
        this.header = header;
    }

    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            // The check runs before super.write, so the header lands ahead of the block's first
            // line; its bytes count toward the block size but are not part of the value returned
            // for the line.
            if (currentBlockSize == 0) {
                currentBlockSize += writeInternal(this.header);
            }
            return super.write(line);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setCsvHeader(String header) {
        this.header = header;
    }

    /**
     * Adds the header field to the inherited builder settings and passes it to the constructor in
     * build.
     */
    public static class Builder extends OssFlatFileWriter.Builder {
        @SuppressWarnings("all")
        String header;

        public OssCsvFileWriter.Builder header(String header) {
            this.header = header;
            return this;
        }

        @SuppressWarnings("all")
        @Override
        public OssCsvFileWriter build() {
            return new OssCsvFileWriter(filePath, fileName, fileSuffix, fileEncoding, header, blockSize, blockRow,
                    participant, storageConfig);
        }
    }

}
