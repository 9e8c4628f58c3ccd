/*
 * Uploads local files to an OSS bucket and deletes each local copy once its upload succeeds. The
 * OSS client is created on the first upload call, shared by later uploads on the same instance,
 * and shut down by close. getDestUri reports the config URI.
 */
package com.veldevel.tools.loaddump.resource.remote.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.UploadFileRequest;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.factory.ObjectStorageClientFactory;
import com.veldevel.tools.loaddump.resource.remote.AbstractFileUploader;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssFileUploader extends AbstractFileUploader {

    private final static Logger log = LoggerFactory.getLogger(OssFileUploader.class);
    private final OssStorageConfig config;
    private OSS client;

    public OssFileUploader(OssStorageConfig config, String filePath) {
        super(filePath);
        this.config = config;
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.ALIYUN_OSS;
    }

    @Override
    public String getDestUri() {
        return config.getUri();
    }

    @Override
    public void upload(File file) throws Exception {
        if (client == null) {
            client = ObjectStorageClientFactory.createOssClient(config);
        }
        // A null listener is passed, so no progress is reported for uploads made through this
        // method.
        upload(file, null);
    }

    @Override
    public void upload(File file, Object progressListener) throws Exception {
        if (client == null) {
            client = ObjectStorageClientFactory.createOssClient(config);
        }
        String objectKey = config.assembleDestPath(file);
        UploadFileRequest uploadFileRequest = new UploadFileRequest(config.getBucket(), objectKey);
        uploadFileRequest.setUploadFile(file.getAbsolutePath());
        // Files are sent in parts of 1048576 bytes (1 MiB), so a 5 MiB file goes up as five parts.
        uploadFileRequest.setPartSize(1048576L);
        // The interface types the listener as Object; anything that is not an OSS
        // ProgressListener, including null, is ignored.
        if (progressListener instanceof ProgressListener) {
            uploadFileRequest.setProgressListener((ProgressListener) progressListener);
        }
        try {
            client.uploadFile(uploadFileRequest);
            log.info("Upload \"{}\" succeed.", file.getAbsolutePath());
            try {
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                log.warn("Failed to delete local file \"{}\". Error: {}", file, e.getMessage());
            }
        } catch (Throwable e) {
            log.error("Upload \"{}\" failed, local file will not be deleted. Error: {}",
                    file.getAbsolutePath(), e.getMessage());
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        // close does nothing if no upload ever created the client.
        if (client != null) {
            client.shutdown();
        }
    }
}
