/*
 * Plugs into the rolling writer base. Path, name, suffix, block size, block row limit and
 * participant count go unchanged to the superclass constructor, and writeInternal returns zero
 * bytes for every row.
 */
package com.veldevel.tools.loaddump.writer.file.local;

import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;

public class AvroFileWriter extends AbstractRollingFileWriterV2 {

    public AvroFileWriter(String filePath,
            String fileName,
            String fileSuffix,
            long blockSize,
            int blockRow,
            int participant) {
        super(filePath, fileName, fileSuffix, blockSize, blockRow, participant);
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    protected long writeInternal(Object line) throws Exception {
        return 0;
    }
}
