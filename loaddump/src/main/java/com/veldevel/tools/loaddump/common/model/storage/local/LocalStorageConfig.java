/*
 * Local-disk storage whose URI is just the given file path; it provides no Hadoop configuration.
 */
package com.veldevel.tools.loaddump.common.model.storage.local;

import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.storage.BaseStorageConfig;

import org.apache.hadoop.conf.Configuration;

public class LocalStorageConfig extends BaseStorageConfig {

    private final String filePath;
    /**
     * This uses the no-arg base constructor, so specifiedLocalPath and path stay null until their
     * setters are called.
     */
    public LocalStorageConfig(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String getUri() {
        return filePath;
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.LOCAL_DISK;
    }

    @Override
    public Configuration getHadoopConfiguration() {
        throw new UnsupportedOperationException("No hadoop configuration");
    }
}
