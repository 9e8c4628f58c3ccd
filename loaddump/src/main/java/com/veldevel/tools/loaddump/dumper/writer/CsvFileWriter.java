/*
 * Writes CSV output through the flat-file writer and puts the header line at the top of every file
 * in the rolling sequence. A file counts as new while currentBlockSize is zero, so the header goes
 * out before the first row of the first file and again after each rollover resets the counter.
 * rollover and close copy the header onto every metadata entry, so readers of the metadata get it.
 */
package com.veldevel.tools.loaddump.dumper.writer;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;

public class CsvFileWriter extends FlatFileWriterV2 implements CsvWriter {

    private String header;

    protected CsvFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding,
                            boolean retainEmptyFile,
                            long blockSize, int blockRow, int participant,
                            StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, fileEncoding, retainEmptyFile,
                blockSize, blockRow, participant, storageConfig);
    }

    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            if (currentBlockSize == 0) {
                // for a new file, write header
                this.writeInternal(header);
            }
            // The lock is reentrant, so super.write can take it again while this call holds it.
            return super.write(line);
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void rollover() throws Exception {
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
        this.header = header;
    }

    public void flushCsvHeaderForEmptyTable() throws Exception {
        lock.lock();
        try {
            if (header == null || header.isEmpty()) {
                return;
            }
            if (currentBlockSize == 0) {
                // Adding the header size here makes later writes to this file skip the header.
                long size = this.writeInternal(header);
                currentBlockSize += size;
            }
        } finally {
            lock.unlock();
        }
    }

    public static class Builder extends FlatFileWriterV2.Builder {

        @Override
        protected CsvFileWriter construct() throws Exception {
            return new CsvFileWriter(filePath, fileName, fileSuffix, fileEncoding, retainEmptyFile, blockSize, blockRow,
                    participant, storageConfig);
        }
    }
}
