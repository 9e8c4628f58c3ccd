/*
 * Copies a local file into HDFS and then deletes the local copy. The FileSystem is opened once
 * from the config in the constructor and reused by every upload until close. The destination path
 * for each file comes from config.assembleDestPath.
 */
package com.veldevel.tools.loaddump.resource.remote.hdfs;

import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.storage.remote.hdfs.HdfsStorageConfig;
import com.veldevel.tools.loaddump.resource.remote.AbstractFileUploader;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsFileUploader extends AbstractFileUploader {

    private final static Logger log = LoggerFactory.getLogger(HdfsFileUploader.class);

    HdfsStorageConfig config;
    FileSystem fs;

    public HdfsFileUploader(HdfsStorageConfig config, String filePath) {
        super(filePath);
        this.config = config;
        this.fs = config.createHdfsSystem();
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.HADOOP_HDFS;
    }

    @Override
    public String getDestUri() {
        return null;
    }

    @Override
    public void upload(File file) throws Exception {
        String dest = config.assembleDestPath(file);
        // FileSystem.create(Path) overwrites any existing file at the destination by default.
        FSDataOutputStream os = fs.create(new Path(dest));
        FileInputStream is = new FileInputStream(file);
        // Bytes are copied in 4096-byte chunks, and only the first bytesRead bytes of the buffer
        // are written, so a final chunk of 1000 bytes writes exactly 1000; read returns -1 at end
        // of file.
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        // The HDFS stream is closed before the local file is deleted, so a failure on close
        // keeps the local copy.
        os.close();
        is.close();
        log.info("Upload \"{}\" succeed.", file.getAbsolutePath());
        try {
            // A failed delete is only logged, so the upload still counts as done and the file
            // stays on disk.
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            log.warn("Failed to delete local file \"{}\". Error: {}", file, e.getMessage());
        }
    }

    @Override
    public void upload(File file, Object progressListener) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public void close() {
        try {
            fs.close();
            // fs is cleared only after a successful close; if close throws, the reference is kept.
            fs = null;
        } catch (IOException e) {
            log.warn("Failed to close hadoop FileSystem. Reason: {}", e.getMessage());
        }
    }

}
