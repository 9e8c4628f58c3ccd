/*
 * Remote writer for OSS that, in FAST mode, writes each row through the inherited local file
 * writer and swaps in a rolled-over writer when the reported size passes Integer.MAX_VALUE.
 * current() and current(int) return this same instance, and closing does nothing here.
 */
package com.veldevel.tools.loaddump.writer.remote;

import com.aliyun.oss.OSS;
import com.veldevel.tools.loaddump.common.enums.UploadBehavior;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSS remote writer implementation
 */
public class OssWriter extends AbstractRemoteWriter {
    private final static Logger log = LoggerFactory.getLogger(OssWriter.class);
    private final OSS oss;

    public OssWriter(
            int groupNo, String filePath, String fileName, String fileSuffix,
            UploadBehavior uploadBehavior, OSS oss) {
        super(groupNo, filePath, fileName, fileSuffix, uploadBehavior);
        this.oss = oss;
    }

    @Override
    public long writeAppend(Object line) throws Exception {
        return 0;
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
    public OssWriter current() throws Exception {
        return this;
    }

    @Override
    public OssWriter current(int bufferSize) throws Exception {
        return this;
    }
}
