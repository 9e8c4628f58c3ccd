/*
 * Builds storage SDK clients from the stored configs: an OSS client from an endpoint and key pair,
 * an S3 client from a region and static key pair, and an S3 TransferManager on top of a new S3
 * client. The OSS and S3 builders reject a config whose bucket is blank, although the bucket
 * itself is not passed to either builder.
 */
package com.veldevel.tools.loaddump.factory;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;
import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * Customize the creation of client objects
 *
 */
public class ClientFactory {

    public static OSS createOssClient(OssStorageConfig config) {
        // checkArgument throws IllegalArgumentException with this message when the bucket is
        // blank.
        Preconditions.checkArgument(StringUtils.isNotBlank(config.getBucket()), "Oss bucket name is null");
        return new OSSClientBuilder().build(
                config.getEndpoint(), config.getAccessKey(), config.getSecretKey());
    }

    public static AmazonS3 createS3Client(S3StorageConfig config) {
        Preconditions.checkArgument(StringUtils.isNotBlank(config.getBucket()), "S3 bucket name is null");
        return AmazonS3ClientBuilder
                .standard()
                .withRegion(config.getRegion())
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        config.getAccessKey(), config.getSecretKey())))
                .build();
    }

    public static TransferManager createS3TransferManager(S3StorageConfig config) {
        // Each call builds a new S3 client, so the blank-bucket check applies here too.
        return TransferManagerBuilder.standard()
                .withS3Client(createS3Client(config))
                .build();
    }

}
