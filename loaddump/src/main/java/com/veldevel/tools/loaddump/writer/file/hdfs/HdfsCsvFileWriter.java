/*
 * Writes CSV rows to HDFS and puts the header line ahead of the data in each block. Under the
 * lock, write checks whether the current block is still empty and, if so, writes the header before
 * passing the row to the flat writer. The Builder adds the header to the HDFS writer's settings.
 */
package com.veldevel.tools.loaddump.writer.file.hdfs;

import com.veldevel.tools.loaddump.common.model.storage.remote.hdfs.HdfsStorageConfig;
import com.veldevel.tools.loaddump.writer.file.CsvWriter;

public class HdfsCsvFileWriter extends HdfsFlatFileWriter implements CsvWriter {

    private String header;

    public HdfsCsvFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding,
                             String header, long blockSize, int blockRow, int participant, HdfsStorageConfig conf) {
        super(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant, conf);
        this.header = header;
    }

    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            // The check comes before super.write, so the header lands ahead of the first row
            // written while the block size is still 0.
            if (currentBlockSize == 0) {
                writeInternal(header);
            }
            return super.write(line);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setCsvHeader(String header) {
        // A new header takes effect only when a block is next found empty; text already written is
        // not changed.
        this.header = header;
    }

    public static class Builder extends HdfsFlatFileWriter.Builder {

        String header;

        public Builder header(String header) {
            this.header = header;
            return this;
        }

        @Override
        public HdfsCsvFileWriter build() {
            return new HdfsCsvFileWriter(filePath, fileName, fileSuffix, fileEncoding, header, blockSize, blockRow, participant, storageConfig);
        }
    }
}
