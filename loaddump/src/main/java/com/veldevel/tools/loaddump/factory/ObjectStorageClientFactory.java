/*
 * Builds OSS clients, S3 clients and S3 transfer managers from storage configs, each failing fast
 * with IllegalArgumentException when the bucket name is blank. The transfer manager path goes
 * through createS3Client, so it gets the same bucket check and the same endpoint-or-region choice.
 */
package com.veldevel.tools.loaddump.factory;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;
import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * Object Storage Service 客户端构造工厂，为需要的 Client 创建器统一入口
 */
public class ObjectStorageClientFactory {

    public static OSS createOssClient(OssStorageConfig config) {
        // Only the bucket is checked, yet the bucket is not handed to the client; the client is
        // built from endpoint and keys alone.
        Preconditions.checkArgument(StringUtils.isNotBlank(config.getBucket()), "Oss bucket name is null");
        return new OSSClientBuilder().build(
                config.getEndpoint(),
                config.getAccessKey(),
                config.getSecretKey());
    }

    public static AmazonS3 createS3Client(S3StorageConfig config) {
        Preconditions.checkArgument(StringUtils.isNotBlank(config.getBucket()), "S3 bucket name is null");

        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(
                new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        config.getAccessKey(), config.getSecretKey())));
        // 必须配置 endpoint 或 region
        if (StringUtils.isNotBlank(config.getEndpoint())) {
            // With an endpoint set, the region is passed as the endpoint configuration's signing
            // region instead of being set directly. withRegion is used only when the endpoint is
            // blank.
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                    config.getEndpoint(), config.getRegion()));
        } else {
            builder.withRegion(config.getRegion());
        }

        return builder.build();
    }

    public static TransferManager createS3TransferManager(S3StorageConfig config) {
        // Each call builds a new S3 client for the transfer manager, so no client is shared
        // between managers.
        return TransferManagerBuilder.standard().withS3Client(createS3Client(config)).build();
    }
}
