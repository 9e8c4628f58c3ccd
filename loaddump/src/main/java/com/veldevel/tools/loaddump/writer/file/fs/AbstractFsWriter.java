/*
 * Adds the Hadoop FileSystem from the storage config to the rolling writer, along with the option
 * to create a file even when no rows arrive. When asked, init creates that file eagerly through
 * the subclass. getFsPath registers a metadata entry for each path a subclass opens, and close
 * seals the entry of the last file.
 */
package com.veldevel.tools.loaddump.writer.file.fs;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFsWriter extends AbstractRollingFileWriterV2 {

    private static final Logger log = LoggerFactory.getLogger(AbstractFsWriter.class);
    protected final FileSystem fs;
    private final boolean retainEmpty;

    public AbstractFsWriter(String filePath, String fileName, String fileSuffix, boolean retainEmptyFile,
            long blockSize, int blockRow, int participant, StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, blockSize, blockRow, participant, storageConfig);
        this.fs = storageConfig.getFileSystem();
        this.retainEmpty = retainEmptyFile;
    }

    @Override
    public void init() throws Exception {
        if (this.retainEmpty) {
            try {
                createEmptyInternal();
            } catch (Exception e) {
                // Failures are rethrown unchecked, with the path that could not be created.
                throw new RuntimeException("Cannot create file: " + currentFilePath, e);
            }
        }
    }

    @Override
    protected abstract void createEmptyInternal() throws Exception;

    @Override
    public void close() throws Exception {
        // Logs only when the last file got rows or was kept empty; the metadata below is sealed
        // either way if an entry exists.
        if (this.currentBlockRowCnt > 0 || this.retainEmpty) {
            log.info("Dump data to \"{}\" finished.", this.currentFilePath);
        }
        FileMetaInfo fileMetaInfo = fileName2MetaInfo.get(currentFilePath);
        if (null != fileMetaInfo) {
            fileMetaInfo.setDone(true);
            fileMetaInfo.setRows(this.currentBlockRowCnt);
            fileMetaInfo.setSizeBytes(this.currentBlockSize);
        }
    }

    protected Path getFsPath() {
        // computeIfAbsent keeps the first entry, so opening the same path twice does not reset its
        // stats.
        fileName2MetaInfo.computeIfAbsent(currentFilePath, s -> new FileMetaInfo(s, 0, 0, null, false));
        return new Path(currentFilePath);
    }
}
