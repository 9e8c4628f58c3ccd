/*
 * Base storage settings that turn a local file into a destination key under a configured remote
 * path. Subclasses supply the storage type, URI and Hadoop configuration. This class holds the
 * local root, the target path and the flag that flattens nested directories, and assembleDestPath
 * combines them.
 */
package com.veldevel.tools.loaddump.common.model.storage;

import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.vmoption.JavaOpts;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;

public abstract class BaseStorageConfig {

    /**
     * 指定的本地路径，转储操作使用
     */
    protected String specifiedLocalPath;
    /**
     * 不需要嵌套目录
     */
    protected boolean noNestedDir;

    protected String path;

    abstract public Configuration getHadoopConfiguration();

    public BaseStorageConfig(String specifiedLocalPath, String path) {
        this.specifiedLocalPath = specifiedLocalPath;
        this.path = path;
    }

    abstract public StorageType getStorageType();

    /**
     * 存储的唯一标识
     */
    abstract public String getUri();

    /**
     * Builds the destination key in one of two ways. When flattening, it uses the file name alone;
     * otherwise it takes the part of the absolute path after the last occurrence of
     * specifiedLocalPath. Either way, the result is joined under path.
     */
    public String assembleDestPath(File file) {
        String key;
        if (JavaOpts.isBackupRestoreMode || noNestedDir) {
            key = FileUtils.toPath(this.path, file.getName());
        } else {
            // For example, /data/dump/db1/t1.csv with specifiedLocalPath /data/dump gives
            // /db1/t1.csv. If specifiedLocalPath does not occur in the path, substringAfterLast
            // returns an empty string.
            String subPath = StringUtils.substringAfterLast(file.getAbsolutePath(), specifiedLocalPath);
            key = FileUtils.toPath(this.path, subPath);
        }
        // oss文件路径开头不能带`/`符号
        if (StringUtils.isEmpty(this.path)) {
            // The first character is dropped whenever path is empty, so an empty key here would
            // make substring(1) throw.
            key = key.substring(1);
        }
        return key;
    }

    public BaseStorageConfig() {}

    public String getSpecifiedLocalPath() {
        return specifiedLocalPath;
    }

    public void setSpecifiedLocalPath(String specifiedLocalPath) {
        this.specifiedLocalPath = specifiedLocalPath;
    }

    public boolean isNoNestedDir() {
        return noNestedDir;
    }

    public void setNoNestedDir(boolean noNestedDir) {
        this.noNestedDir = noNestedDir;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
