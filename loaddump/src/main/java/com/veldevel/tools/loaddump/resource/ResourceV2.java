/*
 * Describes one stored data object by type, name, size, storage path and optional remap
 * identifiers, and opens byte streams over a range of it. The file system, storage config and
 * parent folder names are transient and are not restored by Java serialization.
 * openBoundedInputStream looks the file system up from the config on first use, so a deserialized
 * or no-argument instance needs setStorageConfig first. close only records a flag; callers close
 * the streams they open.
 */
package com.veldevel.tools.loaddump.resource;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.loader.remap.RemapObjectId;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 代表一个数据源，同时包含其读取方式。
 */
public class ResourceV2 implements AutoCloseable, Serializable {

    private static final long serialVersionUID = -5187170496286780628L;

    /** 对象类型 */
    protected String objectType;
    /** 整个资源的大小，单位 byte */
    protected long totalSize;
    /** 对象名称 */
    protected String objectName;
    /** loader 进行 remap 的源对象标识 */
    private RemapObjectId sourceObjectId;
    /** loader 进行 remap 的目标对象标识 */
    private RemapObjectId targetObjectId;
    /** 文件存储路径 */
    private String path;
    /** 文件系统 */
    private transient FileSystem fs;
    /** 存储配置 */
    private transient StorageConfig storageConfig;
    /**
     * Set by close and reported by isClosed; openBoundedInputStream does not read it.
     */
    private boolean closed;
    // 父文件夹名称列表
    private transient List<String> parentDirNames;



    public ResourceV2(StorageConfig storageConfig, String objectType, String objectName, Path path, long totalSize) {
        this.objectType = objectType;
        this.totalSize = totalSize;
        this.objectName = objectName;
        this.storageConfig = storageConfig;
        // For local storage a leading "file:" is stripped, so "file:/data/t.csv" is stored as
        // "/data/t.csv"; other schemes keep the full path string.
        if (storageConfig.isLocalFileSystem()) {
            this.path = StringUtils.removeStart(path.toString(), "file:");
        } else {
            this.path = path.toString();
        }
    }

    public ResourceV2(StorageConfig storageConfig, String objectType, RemapObjectId sourceObjectId,
                      RemapObjectId targetObjectId, Path path, long totalSize) {
        // The object name comes from the target identifier, so targetObjectId must not be null.
        this(storageConfig, objectType, targetObjectId.getName(), path, totalSize);
        this.sourceObjectId = sourceObjectId;
        this.targetObjectId = targetObjectId;
    }

    public ResourceV2(StorageConfig storageConfig, String objectType, String objectName, Path path, long totalSize,
                      List<String> parentDirNames) {
        this(storageConfig, objectType, objectName, path, totalSize);
        this.parentDirNames = parentDirNames;
    }


    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        closed = true;
    }

    public InputStream openInputStream(String fileEncoding) throws Exception {
        // Reads from offset 0 with a bound of totalSize bytes, without decompression.
        return openBoundedInputStream(fileEncoding, 0, this.totalSize, false);
    }

    public InputStream openBoundedInputStream(String fileEncoding, long start, long end, boolean decompress) throws Exception {
        // Fetched once and cached for later calls on this instance.
        if (fs == null) {
            fs = storageConfig.getFileSystem();
        }

        FSDataInputStream fsis = fs.open(new Path(path));
        fsis.seek(start);
        // end is the number of bytes to read after start, not an absolute offset: with start 100
        // and end 50, bytes 100 to 149 are returned.
        BoundedInputStream bis = new BoundedInputStream(fsis, end);
        // Closing the returned stream also closes the underlying FSDataInputStream.
        bis.setPropagateClose(true);

        InputStream is = bis;
        // Decompression wraps the bounded stream, so the bound counts stored, compressed bytes.
        if (decompress) {
            is = storageConfig.getCompressor().decompress(bis);
        }
        // For encodings whose name starts with utf in any case, BOMInputStream skips a leading
        // UTF-8 byte order mark.
        if (fileEncoding != null && fileEncoding.toLowerCase(Locale.ENGLISH).startsWith("utf")) {
            is = new BOMInputStream(is);
        }

        return is;
    }

    /**
     * Leaves storageConfig null; setStorageConfig must be called before a stream is opened.
     */
    public ResourceV2() {
    }

    public String getObjectType() {
        return objectType;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getObjectName() {
        return objectName;
    }

    public RemapObjectId getSourceObjectId() {
        return sourceObjectId;
    }

    public RemapObjectId getTargetObjectId() {
        return targetObjectId;
    }

    public String getPath() {
        return path;
    }

    public FileSystem getFs() {
        return fs;
    }

    public StorageConfig getStorageConfig() {
        return storageConfig;
    }

    public void setStorageConfig(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<String> getParentDirNames() {
        return parentDirNames;
    }

    public void setParentDirNames(List<String> parentDirNames) {
        this.parentDirNames = parentDirNames;
    }
}
