/*
 * S3 remote writer that supports only FAST mode: writeAppend always throws
 * UnsupportedOperationException, so an instance built with WRITE_APPEND fails on every write. In
 * FAST mode each row goes to the inherited local file writer, which rollover() replaces once the
 * reported size passes Integer.MAX_VALUE; current() returns this instance, and closing does
 * nothing.
 */
package com.veldevel.tools.loaddump.writer.remote;

import com.amazonaws.services.s3.transfer.TransferManager;
import com.veldevel.tools.loaddump.common.enums.UploadBehavior;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS S3 remote writer implementation
 */
public class S3Writer extends AbstractRemoteWriter {

    private final static Logger log = LoggerFactory.getLogger(S3Writer.class);
    private final TransferManager transferManager;

    public S3Writer(
            int groupNo, String filePath, String fileName, String fileSuffix,
            UploadBehavior uploadBehavior, TransferManager transferManager) {
        super(groupNo, filePath, fileName, fileSuffix, uploadBehavior);
        this.transferManager = transferManager;
    }

    @Override
    public long writeAppend(Object line) throws Exception {
        // With WRITE_APPEND, every call to write() ends here.
        throw new UnsupportedOperationException(
                "S3 is not support write append. Please use --upload-behavior=FAST");
    }

    @Override
    public long writeThenUpload(Object line) throws Exception {
        final long writtenBytes = localFileWriter.write(line);
        // roll over once the written size exceeds the limit
        if (writtenBytes > Integer.MAX_VALUE) {
            // The writer from the inherited rollover() replaces localFileWriter, so later rows go
            // to the new one.
            localFileWriter = rollover();
        }
        return writtenBytes;
    }

    @Override
    public void attemptCloseResource() {
    }

    @Override
    public S3Writer current() throws Exception {
        return this;
    }

    @Override
    public S3Writer current(int bufferSize) throws Exception {
        return this;
    }
}
