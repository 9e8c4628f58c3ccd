/*
 * Aliyun OSS storage settings created through a fluent builder. build checks the credentials and
 * derives the URI from bucket and path. getHadoopConfiguration turns the endpoint and keys into
 * the fs.oss settings that the Hadoop OSS file system reads.
 */
package com.veldevel.tools.loaddump.common.model.storage.remote.cloud;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.utils.FileUtils;

import org.apache.hadoop.conf.Configuration;

public class OssStorageConfig extends AbstractCloudStorageConfig {

    @Override
    public StorageType getStorageType() {
        return StorageType.ALIYUN_OSS;
    }

    @Override
    public Configuration getHadoopConfiguration() {
        // A new Configuration is built on every call, so later changes to the fields show up in
        // the next one.
        Configuration conf = new Configuration();
        conf.set("fs.oss.endpoint", this.endpoint);
        conf.set("fs.oss.accessKeyId", this.accessKey);
        conf.set("fs.oss.accessKeySecret", this.secretKey);
        conf.set("fs.oss.impl", "org.apache.hadoop.fs.aliyun.oss.AliyunOSSFileSystem");
        return conf;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Every setter writes into this one instance, and build returns that same instance.
         * Calling setters after build therefore changes the config already returned.
         */
        OssStorageConfig target;

        public Builder() {
            target = new OssStorageConfig();
        }

        public Builder endpoint(String endpoint) {
            target.endpoint = endpoint;
            return this;
        }

        public Builder bucket(String bucket) {
            target.bucket = bucket;
            return this;
        }

        public Builder accessKey(String accessKey) {
            target.accessKey = accessKey;
            return this;
        }

        public Builder secretKey(String secretKey) {
            target.secretKey = secretKey;
            return this;
        }

        public Builder aclString(String aclString) {
            target.aclString = aclString;
            return this;
        }

        public Builder path(String path) {
            target.path = path;
            return this;
        }

        public OssStorageConfig build() {
            // A missing endpoint or key fails with IllegalArgumentException. Bucket and path are
            // not checked and go into the URI as given.
            Preconditions.checkArgument(target.endpoint != null, "Endpoint must be specified");
            Preconditions.checkArgument(target.accessKey != null, "AccessKey must be specified");
            Preconditions.checkArgument(target.secretKey != null, "SecretKey must be specified");
            // 填充URI：oss://[bucket]/[path]
            target.uri = FileUtils.toPath("oss://", target.bucket, target.path);

            return target;
        }
    }
}
