/*
 * Sends the local file at currentFilePath to S3 when upload is called, through a TransferManager
 * built from the storage config. The request takes the bucket, the key from assembleDestPath and
 * the configured storage class, and upload blocks until the transfer ends. The local file is
 * deleted only after success; a delete failure just logs a warning. Any upload failure is logged,
 * the local file is kept, and an IOException naming the file is thrown.
 */
package com.veldevel.tools.loaddump.writer.file.s3;

import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;
import com.veldevel.tools.loaddump.factory.ObjectStorageClientFactory;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingUploadWriter;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3RollingUploadWriter extends AbstractRollingUploadWriter {
    private static final Logger log = LoggerFactory.getLogger(S3RollingUploadWriter.class);

    private final S3StorageConfig storageConfig;
    private TransferManager tm;

    public S3RollingUploadWriter(AbstractRollingFileWriterV2 localFileWriter, S3StorageConfig storageConfig) {
        super(localFileWriter);
        this.storageConfig = storageConfig;
        this.tm = ObjectStorageClientFactory.createS3TransferManager(storageConfig);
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
        tm.shutdownNow();
        tm = null;
        closed = true;
    }

    @Override
    protected void upload() throws IOException {
        File currentFile = new File(currentFilePath);
        String objectKey = storageConfig.assembleDestPath(new File(currentFilePath));
        PutObjectRequest req = new PutObjectRequest(storageConfig.getBucket(), objectKey, currentFile);
        // Storage class is taken from the config for each uploaded object.
        req.setStorageClass(storageConfig.getStorageClass());
        log.info("Uploading \"{}\" ...", currentFilePath);
        try {
            Upload upload = tm.upload(req);
            // block until the upload finishes
            upload.waitForCompletion();
            try {
                // Reached only after waitForCompletion returns, so a partially sent file is never
                // deleted.
                FileUtils.forceDelete(currentFile);
            } catch (IOException e) {
                log.warn("Failed to delete local file \"{}\". Reason: {}", currentFilePath, e);
            }
        } catch (Exception e) {
            // The failure is logged and rethrown, so callers get an error and the local
            // file is left in place.
            log.error("Upload \"{}\" failed, local file will not be deleted. Error: {}", currentFilePath, e);
            // Catching InterruptedException clears the thread's interrupt status, so it is set
            // again here for callers to see.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("Upload \"" + currentFilePath + "\" failed", e);
        }
    }


}
