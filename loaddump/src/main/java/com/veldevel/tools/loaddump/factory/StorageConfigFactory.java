/*
 * Parses a storage URI into the matching storage config: S3 or OSS from the cloud branch, HDFS
 * otherwise, and an exception for any other type. The URI's container becomes the bucket or HDFS
 * authority and its path becomes the target path. Query parameters fill the remaining fields, with
 * the access keys falling back to the secure content.
 */
package com.veldevel.tools.loaddump.factory;

import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.StorageUri;
import com.veldevel.tools.loaddump.common.model.StorageUri.UriParams;
import com.veldevel.tools.loaddump.common.model.storage.BaseStorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.hdfs.HdfsStorageConfig;
import com.veldevel.tools.loaddump.decrypt.SecureContent;

import java.util.HashMap;

public class StorageConfigFactory {

    public static BaseStorageConfig createStorageConfig(String uri, SecureContent secureContent) {
        StorageUri storageUri = StorageUri.fromString(uri);
        String scheme = storageUri.getScheme();
        HashMap<String, String> uriParams = storageUri.getParameters();
        StorageType storageType = StorageType.of(scheme);

        // Stays null for a cloud storage type that is neither S3 nor OSS, and that null is what
        // gets returned.
        BaseStorageConfig config = null;

        if (storageType.isCloudStorageType()) {
            if (StorageType.AMAZON_S3 == storageType) {
                // Region, storage class and endpoint stay null when absent. Keys in the URI take
                // precedence, and getOrDefault falls back only when a key is missing, not when it
                // is present but empty. secureContent must be non-null here, because its getters
                // run before getOrDefault does.
                config = S3StorageConfig.builder()
                        .region(uriParams.get(UriParams.REGION_KEY.getName()))
                        .storageClass(uriParams.get(UriParams.STORAGE_CLASS_KEY.getName()))
                        .endpoint(uriParams.get(UriParams.ENDPOINT_KEY.getName()))
                        .accessKey(uriParams.getOrDefault(UriParams.ACCESS_KEY.getName(), secureContent.getAccessKey()))
                        .secretKey(uriParams.getOrDefault(UriParams.SECRET_KEY.getName(), secureContent.getSecretKey()))
                        .bucket(storageUri.getContainer())
                        .path(storageUri.getPath())
                        .build();
            } else if (StorageType.ALIYUN_OSS == storageType) {
                // OSS takes no region or storage class, only endpoint, keys, bucket and path.
                config = OssStorageConfig.builder()
                        .endpoint(uriParams.get(UriParams.ENDPOINT_KEY.getName()))
                        .accessKey(uriParams.getOrDefault(UriParams.ACCESS_KEY.getName(), secureContent.getAccessKey()))
                        .secretKey(uriParams.getOrDefault(UriParams.SECRET_KEY.getName(), secureContent.getSecretKey()))
                        .bucket(storageUri.getContainer())
                        .path(storageUri.getPath())
                        .build();
            }
        } else if (StorageType.HADOOP_HDFS == storageType) {
            // This branch never reads secureContent. The principal, keytab and config file paths
            // come only from URI parameters, and the URI without its parameters is kept alongside
            // the authority and path.
            config = HdfsStorageConfig.builder()
                    .authority(storageUri.getContainer())
                    .user(uriParams.get(UriParams.HDFS_PRINCIPAL_KEY.getName()))
                    .keytabFile(uriParams.get(UriParams.HDFS_KEYTAB_PATH_KEY.getName()))
                    .hdfsUri(storageUri.getUriWithoutParam())
                    .hdfsSiteFile(uriParams.get(UriParams.HDFS_SITE_FILE.getName()))
                    .coreSiteFile(uriParams.get(UriParams.CORE_SITE_FILE.getName()))
                    .krb5ConfFile(uriParams.get(UriParams.KRB5_CONF_FILE.getName()))
                    .path(storageUri.getPath())
                    .build();
        } else {
            throw new IllegalArgumentException("Unsupported storage type: " + storageType);
        }

        return config;

    }
}
