package com.veldevel.tools.loaddump.writer.file.fs;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;

/**
 * File-system writer for files carrying the given suffix, built on AbstractFsWriter.
 */
public class ArrowFileWriter extends AbstractFsWriter {

    public ArrowFileWriter(String filePath,
                           String fileName,
                           String fileSuffix,
                           boolean retainEmptyFile,
                           long blockSize,
                           int blockRow,
                           int participant,
                           StorageConfig storageConfig,
                           boolean enableParallelWrite) {
        // The other settings go to AbstractFsWriter unchanged, so block size, block row count and
        // empty-file retention follow that class's rules; AbstractFsWriter has no parallel write.
        super(filePath, fileName, fileSuffix, retainEmptyFile, blockSize, blockRow,
                participant, storageConfig);
    }

    @Override
    protected void createEmptyInternal() throws Exception {

    }

    @Override
    protected long writeInternal(Object object) throws Exception {
        return 0;
    }

    @Override
    public void close() throws Exception {

    }

}
