/*
 * Picks the ResourceFinder implementation for a load from its storage config: local files when no
 * storage config is set, and otherwise OSS, S3 or HDFS according to the storage type. Each finder
 * receives the whole LoadParameter.
 */
package com.veldevel.tools.loaddump.factory;

import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.storage.BaseStorageConfig;
import com.veldevel.tools.loaddump.resource.Resource;
import com.veldevel.tools.loaddump.resource.ResourceFinder;
import com.veldevel.tools.loaddump.resource.local.LocalResourceFinder;
import com.veldevel.tools.loaddump.resource.remote.hdfs.HdfsResourceFinder;
import com.veldevel.tools.loaddump.resource.remote.oss.OssResourceFinder;
import com.veldevel.tools.loaddump.resource.remote.s3.S3ResourceFinder;

/**
 * Creates a resource finder for the configured storage type
 */
public class ResourceFinderFactory {

    public static ResourceFinder<Resource> createResourceFinder(LoadParameter parameter) {
        BaseStorageConfig config = parameter.getStorageConfig();
        // A missing storage config means resources are read from local files.
        if (config == null) {
            return new LocalResourceFinder(parameter);
        }
        if (StorageType.ALIYUN_OSS == config.getStorageType()){
            return new OssResourceFinder(parameter);
        } else if (StorageType.AMAZON_S3 == config.getStorageType()){
            return new S3ResourceFinder(parameter);
        } else if (StorageType.HADOOP_HDFS == config.getStorageType()) {
            return new HdfsResourceFinder(parameter);
        }
        // Any other type, including a null storage type, ends here with an exception.
        throw new IllegalArgumentException("Unsupported storage type: " + config.getStorageType());
    }

}
