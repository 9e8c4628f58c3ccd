/*
 * Writes delimited text through the flat-file writer and puts a stored header line ahead of the
 * first row of each block.
 */
package com.veldevel.tools.loaddump.writer.file.local;

import com.veldevel.tools.loaddump.writer.file.CsvWriter;

public class CsvFileWriter extends FlatFileWriterV2 implements CsvWriter {

    private String header;

    public CsvFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding, long blockSize,
            int blockRow, int participant) {
        super(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant);
    }

    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            // The header goes first while the base's currentBlockSize counter is still zero, and
            // its byte count is discarded. With no header set, writeInternal(null) only opens the
            // stream and writes nothing.
            if (currentBlockSize == 0L) {
                writeInternal(header);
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

    public static class Builder extends FlatFileWriterV2.Builder {

        public CsvFileWriter build() {
            return new CsvFileWriter(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant);
        }
    }
}
