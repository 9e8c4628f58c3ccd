/*
 * Maps the scheme of a storage URI to the kind of storage that holds the data files, with a
 * display name and whether it is an object store. Each constant lists the schemes it accepts, and
 * of() scans the constants in declaration order and returns the first whose list contains the
 * scheme.
 */
package com.veldevel.tools.loaddump.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 数据文件所在的存储, chosen by the scheme of the storage URI.
 */
public enum StorageType {

    LOCAL_DISK("Local Disk", false, "file"),
    HADOOP_HDFS("Hadoop HDFS", false, "hdfs"),
    AMAZON_S3("Amazon S3", true, "s3", "s3a"),
    ALIYUN_OSS("Aliyun OSS", true, "oss"),
    TENCENT_COS("Tencent COS", true, "cos", "cosn"),
    HUAWEI_OBS("Huawei OBS", true, "obs"),
    AZURE_WASB("Azure Blob Storage", true, "wasb", "wasbs");

    private final String name;
    private final boolean objectStorage;
    private final List<String> schemes;

    StorageType(String name, boolean objectStorage, String... schemes) {
        this.name = name;
        this.objectStorage = objectStorage;
        // Wrapped so that the scheme list cannot be changed through the constant.
        this.schemes = Collections.unmodifiableList(Arrays.asList(schemes));
    }

    /**
     * Case-insensitive; a null scheme (a plain path) is the local disk, an unknown scheme throws
     * IllegalArgumentException.
     */
    public static StorageType of(String uriScheme) {
        if (uriScheme == null) {
            return LOCAL_DISK;
        }
        for (StorageType storageType : values()) {
            for (String scheme : storageType.schemes) {
                // Matching ignores case, so "S3A" gives AMAZON_S3. No scheme appears under two
                // constants, so declaration order never changes the result.
                if (scheme.equalsIgnoreCase(uriScheme)) {
                    return storageType;
                }
            }
        }
        throw new IllegalArgumentException("Unsupported storage scheme: \"" + uriScheme + "\"");
    }

    public String getName() {
        return name;
    }

    public boolean isObjectStorage() {
        return objectStorage;
    }
}
