/*
 * Picks a FileUploader for a remote storage config by checking its storage type against OSS, S3
 * and HDFS in turn. It casts the config to the matching subclass and passes the file path through
 * unchanged.
 */
package com.veldevel.tools.loaddump.factory;

import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.storage.BaseStorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.hdfs.HdfsStorageConfig;
import com.veldevel.tools.loaddump.resource.remote.FileUploader;
import com.veldevel.tools.loaddump.resource.remote.hdfs.HdfsFileUploader;
import com.veldevel.tools.loaddump.resource.remote.oss.OssFileUploader;
import com.veldevel.tools.loaddump.resource.remote.s3.S3FileUploader;

public class FileUploaderFactory {

    public static FileUploader createFileUploader(BaseStorageConfig storageConfig, String filePath) {
        if (storageConfig.getStorageType() == StorageType.ALIYUN_OSS) {
            return new OssFileUploader((OssStorageConfig) storageConfig, filePath);
        } else if (storageConfig.getStorageType() == StorageType.AMAZON_S3) {
            return new S3FileUploader((S3StorageConfig) storageConfig, filePath);
        } else if (storageConfig.getStorageType() == StorageType.HADOOP_HDFS) {
            return new HdfsFileUploader((HdfsStorageConfig) storageConfig, filePath);
        }
        // Reached for any other storage type, including a null one. The config itself must be
        // non-null, because getStorageType is called on it before any branch is chosen.
        throw new IllegalArgumentException("Unsupported storage: " + storageConfig.getStorageType());
    }
}
