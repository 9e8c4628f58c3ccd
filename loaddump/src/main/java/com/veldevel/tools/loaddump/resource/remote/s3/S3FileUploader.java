/*
 * Each upload call blocks until S3 reports completion and then removes the local copy, so a file
 * stays on disk only if its upload or its deletion failed.
 */
package com.veldevel.tools.loaddump.resource.remote.s3;

import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;
import com.veldevel.tools.loaddump.factory.ObjectStorageClientFactory;
import com.veldevel.tools.loaddump.resource.remote.AbstractFileUploader;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads local files to S3 through a TransferManager. The manager is created on the first
 * upload call and shut down in close().
 */
public class S3FileUploader extends AbstractFileUploader {
    private static final Logger log = LoggerFactory.getLogger(S3FileUploader.class);
    private final S3StorageConfig config;
    /**
     * Null until the first upload call of either overload, so close() before any upload does
     * nothing.
     */
    private TransferManager tm;

    public S3FileUploader(S3StorageConfig config, String filePath) {
        super(filePath);
        this.config = config;
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.AMAZON_S3;
    }

    @Override
    public void upload(File file) throws Exception {
        // Either overload creates the manager when it does not exist yet.
        if (tm == null) {
            tm = ObjectStorageClientFactory.createS3TransferManager(config);
        }
        upload(file, null);

    }

    /**
     * The object key comes from config.assembleDestPath(file) and the storage class from the
     * config. The listener is attached only when it is an AWS ProgressListener; null or any other
     * object is ignored.
     */
    @Override
    public void upload(File file, Object progressListener) throws Exception {
        if (tm == null) {
            tm = ObjectStorageClientFactory.createS3TransferManager(config);
        }
        String objectKey = config.assembleDestPath(file);
        PutObjectRequest req = new PutObjectRequest(config.getBucket(), objectKey, file);
        req.setStorageClass(config.getStorageClass());
        if (progressListener instanceof ProgressListener) {
            req.setGeneralProgressListener((ProgressListener) progressListener);
        }
        try {
            Upload upload = tm.upload(req);
            // waitForCompletion blocks and throws if the transfer fails, so the delete below runs
            // only after a finished upload.
            upload.waitForCompletion();
            log.info("Upload \"{}\" succeed.", file.getAbsolutePath());
            try {
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                log.warn("Failed to delete local file \"{}\". Error: {}", file, e.getMessage());
            }
        } catch (Exception e) {
            // Upload failures are logged and rethrown unchanged, and the local file is left in
            // place.
            log.error("Upload \"{}\" failed. Error: {}", file.getAbsolutePath(), e.getMessage());
            throw e;
        }
    }

    @Override
    public String getDestUri() {
        return this.config.getUri();
    }

    @Override
    public void close() {
        if (tm != null) {
            tm.shutdownNow();
        }
    }
}
