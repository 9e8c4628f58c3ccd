/*
 * Exposes an HDFS file as a readable resource. It keeps the storage config and path, builds a
 * Hadoop FileSystem from the config, and opens byte-range streams over the file. The FileSystem
 * field is transient, so after deserialization it is rebuilt on the next open.
 */
package com.veldevel.tools.loaddump.resource.remote.hdfs;

import com.veldevel.tools.loaddump.common.model.storage.remote.hdfs.HdfsStorageConfig;
import com.veldevel.tools.loaddump.resource.AbstractResource;
import com.veldevel.tools.loaddump.utils.LogUtils;

import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Hdfs 资源
 */
public class HdfsResource extends AbstractResource {

    private static final long serialVersionUID = 5226862804385487671L;

    /**
     * Not serialized, so it is null after deserialization until openBoundedInputStream recreates
     * it from config.
     */
    private transient FileSystem fs;
    private String path;
    private HdfsStorageConfig config;

    public HdfsResource(HdfsStorageConfig config, String objectType, String objectName, String path, long totalSize) {
        super(objectType, objectName, totalSize);
        this.config = config;
        this.path = path;
        this.fs = config.createHdfsSystem();
    }

    @Override
    public String getResourcePath() {
        return this.path;
    }

    @Override
    public InputStream openInputStream(String fileEncoding) throws Exception {
        // Reads the range 0 to totalSize, so the declared size, not the file's actual length,
        // decides how much is returned.
        return openBoundedInputStream(fileEncoding, 0L, this.totalSize);
    }

    /**
     * Each call opens a new HDFS stream at start and wraps it. The end argument is applied as
     * a limit here, so reading stops at end.
     */
    @Override
    public InputStream openBoundedInputStream(String fileEncoding, long start, long end) throws Exception {
        if (this.fs == null) {
            this.fs = config.createHdfsSystem();
        }
        LogUtils.info("Opening file: " + path);
        FSDataInputStream inputStream = fs.open(new Path(path));
        inputStream.seek(start);
        // The limit is the range length; for example, start 100 and end 250 allow 150 bytes.
        BoundedInputStream bis = new BoundedInputStream(inputStream, end - start);
        // closing the BoundedInputStream also closes the underlying stream
        bis.setPropagateClose(true);
        // Matches encodings such as "UTF-8" or "utf-16" in any case; null or other encodings get
        // the plain bounded stream.
        if (fileEncoding != null && fileEncoding.toLowerCase(Locale.ENGLISH).startsWith("utf")) {
            return new BOMInputStream(bis);
        } else {
            return bis;
        }
    }

    @Override
    public void close() throws Exception {
        super.close();
        if (fs != null) {
            fs.close();
        }
    }
}
