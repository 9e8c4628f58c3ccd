/*
 * Sends the local file at currentFilePath to OSS when upload is called, using the local rolling
 * writer handed to the parent and an OSS client built from the storage config. The object key is
 * storageConfig.assembleDestPath of that file in the configured bucket. After a successful upload
 * the local file is deleted; a failed delete only logs a warning, while a failed upload is logged,
 * the local file is kept and an IOException is thrown.
 */
package com.veldevel.tools.loaddump.writer.file.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.UploadFileRequest;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.factory.ObjectStorageClientFactory;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingUploadWriter;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssRollingUploadWriter extends AbstractRollingUploadWriter {
    private static final Logger log = LoggerFactory.getLogger(OssRollingUploadWriter.class);

    private final OssStorageConfig storageConfig;
    private OSS client;

    public OssRollingUploadWriter(AbstractRollingFileWriterV2 localFileWriter, OssStorageConfig storageConfig) {
        super(localFileWriter);
        this.storageConfig = storageConfig;
        this.client = ObjectStorageClientFactory.createOssClient(storageConfig);
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        if (localFileWriter != null) {
            localFileWriter.close();
            localFileWriter = null;
        }
        client.shutdown();
        client = null;
        closed = true;
    }

    @Override
    protected void upload() throws IOException {
        File uploadFile = new File(currentFilePath);
        String objectKey = storageConfig.assembleDestPath(uploadFile);

        UploadFileRequest uploadFileRequest = new UploadFileRequest(storageConfig.getBucket(), objectKey);
        uploadFileRequest.setUploadFile(currentFilePath);
        // uploadFile sends the file in 1 MiB parts.
        uploadFileRequest.setPartSize(1 * 1024 * 1024);
        log.info("Uploading \"{}\" ...", currentFilePath);
        try {
            client.uploadFile(uploadFileRequest);
            // Deletion runs only after uploadFile returns without throwing.
            try {
                FileUtils.forceDelete(uploadFile);
            } catch (IOException e) {
                log.warn("Failed to delete local file \"{}\". Reason: {}", currentFilePath, e);
            }
        } catch (Throwable e) {
            log.error("Upload \"{}\" failed, local file will not be deleted. Error: {}", currentFilePath, e);
            throw new IOException(e);
        }
    }
}
