/*
 * Variant of the flat-file writer that sends its blocks to HDFS instead of the local disk. Each
 * local file path is mapped to an HDFS destination through the storage config, and every block
 * uses the FileSystem opened in the constructor. createBufferWriter opens the stream for each
 * block, createEmpty leaves a zero-length file, and close releases the writer and the file system.
 */
package com.veldevel.tools.loaddump.writer.file.hdfs;

import com.veldevel.tools.loaddump.common.model.storage.remote.hdfs.HdfsStorageConfig;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.local.FlatFileWriterV2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HdfsFlatFileWriter extends FlatFileWriterV2 {

    protected FileSystem fs;

    protected HdfsStorageConfig storageConfig;

    public HdfsFlatFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding,
                                long blockSize, int blockRow, int participant, HdfsStorageConfig conf) {
        super(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant);
        storageConfig = conf;
        // The file system is created once here and must stay open while blocks are written; close
        // shuts it and sets it to null.
        fs = conf.createHdfsSystem();
    }

    @Override
    public void createEmpty() throws IOException {
        Path hPath = new Path(storageConfig.assembleDestPath(new File(currentFilePath)));
        // Any existing file at the destination is deleted first, non-recursively, so the file
        // created next is always empty.
        if (fs.exists(hPath)) {
            fs.delete(hPath, false);
        }
        fs.create(hPath).close();
    }

    @Override
    public void close() throws Exception {
        // The closed flag makes repeated calls return at once, so the writer and file system are
        // closed at most once.
        if (this.closed) {
            return;
        }
        if (bw != null) {
            bw.close();
            bw = null;
        }
        if (fs != null) {
            fs.close();
            fs = null;
        }
        this.closed = true;
    }

    @Override
    protected BufferedWriter createBufferWriter() throws IOException {
        Path hPath = new Path(storageConfig.assembleDestPath(new File(currentFilePath)));
        // Passing true overwrites any file already at the destination. Text is encoded with
        // fileEncoding and buffered in 1 MiB chunks.
        OutputStream os = fs.create(hPath, true);
        return new BufferedWriter(new OutputStreamWriter(os, this.fileEncoding), 1024 * 1024);
    }

    public static class Builder extends FlatFileWriterV2.Builder {

        HdfsStorageConfig storageConfig;

        public Builder storageConfig(HdfsStorageConfig hadoopConfig) {
            this.storageConfig = hadoopConfig;
            return this;
        }

        @Override
        public AbstractRollingFileWriterV2 build() {
            return new HdfsFlatFileWriter(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant, storageConfig);
        }
    }
}
