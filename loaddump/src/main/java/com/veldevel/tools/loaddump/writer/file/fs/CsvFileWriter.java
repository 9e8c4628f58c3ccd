/*
 * CSV variant of the flat writer that writes a header line at the top of every file it produces
 * and stamps that header into each file's metadata.
 */
package com.veldevel.tools.loaddump.writer.file.fs;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.writer.file.CsvWriter;

public class CsvFileWriter extends FlatFileWriterV2 implements CsvWriter {

    private String header;

    protected CsvFileWriter(String filePath, String fileName,
            String fileSuffix, String fileEncoding, boolean retainEmptyFile,
            long blockSize, int blockRow, int participant, StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, fileEncoding, retainEmptyFile,
                blockSize, blockRow, participant, storageConfig);
    }

    @Override
    public long write(Object line) throws Exception {
        // Held here as well so the header and the row land in the same file; the lock is
        // reentrant, so super.write can take it again.
        lock.lock();
        try {
            // A zero counter means nothing has been counted for the current file yet, either at
            // the start or right after a rollover. The header's own bytes are not added to the
            // counters.
            if (this.currentBlockSize == 0) {
                // 每个 csv 文件需要写入自己的 header 行
                writeInternal(header);
            }
            return super.write(line);
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void rollover() throws Exception {
        // Sets the header on every entry, not only on the file being sealed.
        fileName2MetaInfo.forEach((key, value) -> value.setCsvHeader(header));
        super.rollover();
    }

    @Override
    public void close() throws Exception {
        fileName2MetaInfo.forEach((key, value) -> value.setCsvHeader(header));
        super.close();
    }

    @Override
    public void setCsvHeader(String header) {
        // Must be set before the first write; a null header writes nothing, since writeInternal
        // skips null.
        this.header = header;
    }

    public static class Builder extends FlatFileWriterV2.Builder {

        @Override
        protected CsvFileWriter construct() throws Exception {
            return new CsvFileWriter(filePath, fileName, fileSuffix, fileEncoding, retainEmptyFile, blockSize, blockRow,
                    participant, storageConfig);
        }
    }
}
