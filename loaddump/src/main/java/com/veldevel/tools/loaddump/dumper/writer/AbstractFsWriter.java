/*
 * Base for rolling writers that store files through the Hadoop FileSystem taken from the storage
 * config. Subclasses open their output through getFsPath, which registers a FileMetaInfo entry for
 * the current path before returning it. init can create an empty file up front, and close stamps
 * the final row and byte counts onto that entry.
 */
package com.veldevel.tools.loaddump.dumper.writer;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFsWriter extends AbstractRollingFileWriterV2 {

    private static final Logger log = LoggerFactory.getLogger(AbstractFsWriter.class);
    protected final FileSystem fs;
    /**
     * When true, init creates the first file before any row arrives, and close logs the file as
     * finished even if no row was written.
     */
    private final boolean retainEmpty;

    public AbstractFsWriter(String filePath, String fileName, String fileSuffix, boolean retainEmptyFile,
                            long blockSize, int blockRow, int participant, StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, blockSize, blockRow, participant, storageConfig);
        this.fs = storageConfig.getFileSystem();
        this.retainEmpty = retainEmptyFile;
    }

    @Override
    public void init() throws Exception {
        if (retainEmpty) {
            try {
                this.createEmptyInternal();
            } catch (Exception e) {
                throw new RuntimeException("Cannot create file: " + currentFilePath, e);
            }
        }
    }

    @Override
    protected abstract void createEmptyInternal() throws Exception;

    @Override
    public void close() throws Exception {
        if (currentBlockRowCnt > 0 || retainEmpty) {
            log.info("Dump data to \"{}\" finished.", currentFilePath);
        }
        // Entries exist only for paths opened through getFsPath, so a file that was never created
        // gets no metadata update here.
        FileMetaInfo fileMetaInfo = fileName2MetaInfo.get(currentFilePath);
        if (fileMetaInfo != null) {
            fileMetaInfo.setDone(true);
            fileMetaInfo.setRows(currentBlockRowCnt);
            fileMetaInfo.setSizeBytes(currentBlockSize);
        }
    }

    protected Path getFsPath() {
        fileName2MetaInfo.computeIfAbsent(currentFilePath,
                (s) -> new FileMetaInfo(s, 0, 0, null, false));
        return new Path(currentFilePath);
    }
}
