/*
 * Writes text lines into an OSS appendable object for the current file path. Each line is encoded
 * to bytes and gathered in an in-memory ByteBuffer; flush sends the gathered bytes in one append
 * request at nextPosition and stores the offset OSS returns for the next append. The parent
 * rolling writer calls writeInternal per line, while rollover and finishOff flush before handing
 * control to the parent, so buffered bytes are appended before the parent's own steps run. When
 * currentBlockSize is zero, nextPosition goes back to 0, and the first flush then deletes any
 * existing object under that key. Keys come from storageConfig.assembleDestPath on the local path.
 */
package com.veldevel.tools.loaddump.writer.file.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.AppendObjectRequest;
import com.aliyun.oss.model.AppendObjectResult;
import com.aliyun.oss.model.PutObjectRequest;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.factory.ObjectStorageClientFactory;
import com.veldevel.tools.loaddump.vmoption.JavaOpts;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssFlatFileWriter extends AbstractRollingFileWriterV2 {

    private static final Logger log = LoggerFactory.getLogger(OssFlatFileWriter.class);
    /**
     * Computed once when the class loads and shared by every instance.
     */
    private static final int BUFFER_SIZE = computeMemBufferSize();
    protected OssStorageConfig storageConfig;
    protected final String fileEncoding;
    private OSS ossClient;
    /**
     * Offset for the next append; 0 means nothing has been appended yet for the current block.
     */
    private long nextPosition;
    private ByteBuffer buffer;

    public OssFlatFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding,
                             long blockSize, int blockRow, int participant, OssStorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, blockSize, blockRow, participant);
        this.storageConfig = storageConfig;
        this.fileEncoding = fileEncoding;
        this.ossClient = ObjectStorageClientFactory.createOssClient(storageConfig);
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        if (this.buffer != null) {
            this.buffer = null;
        }
        ossClient.shutdown();
        ossClient = null;
        closed = true;
    }

    @Override
    protected long writeInternal(Object line) throws Exception {
        // Starting a new block resets the append offset, which also makes the next flush delete
        // any old object with the same key.
        if (currentBlockSize == 0) {
            nextPosition = 0;
        }
        // Uses fileEncoding, or the platform default charset when none is configured.
        byte[] raw = fileEncoding == null ? line.toString().getBytes() : line.toString().getBytes(fileEncoding);
        if (this.buffer == null) {
            this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
        }
        // Strict less-than means a line that would exactly fill the buffer forces a flush first;
        // for example, with 8 MiB buffered less 10 bytes, a 10-byte line reaches BUFFER_SIZE and
        // is placed after the flush.
        if (this.buffer.position() + raw.length < BUFFER_SIZE) {
            this.buffer.put(raw);
            return raw.length;
        } else {
            flush();
            // a line larger than the buffer gets a buffer big enough to hold it
            if (raw.length > BUFFER_SIZE) {
                this.buffer.clear();
                this.buffer = ByteBuffer.allocate(raw.length + BUFFER_SIZE);
            }
            this.buffer.put(raw);
            return raw.length;
        }
    }

    @Override
    protected void rollover() throws Exception {
        flush();
        super.rollover();
    }

    @Override
    public void createEmpty() throws IOException {
        String objectKey = storageConfig.assembleDestPath(new File(currentFilePath));
        try {
            if (ossClient.doesObjectExist(storageConfig.getBucket(), objectKey)) {
                ossClient.deleteObject(storageConfig.getBucket(), objectKey);
            }
            try (ByteArrayInputStream bias = new ByteArrayInputStream(new byte[0])) {
                PutObjectRequest req = new PutObjectRequest(storageConfig.getBucket(), objectKey, bias);
                ossClient.putObject(req);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void finishOff() throws Exception {
        flush();
        super.finishOff();
    }

    private void flush() throws IOException {
        // Skipping an empty buffer avoids sending zero-length append requests.
        if (this.buffer == null || this.buffer.position() == 0) {
            return;
        }
        // Only the filled part is copied, because array() returns the whole backing array up to
        // its capacity.
        byte[] data = new byte[this.buffer.position()];
        System.arraycopy(this.buffer.array(), 0, data, 0, this.buffer.position());
        this.buffer.clear();
        File currentFile = new File(currentFilePath);
        String objectKey = storageConfig.assembleDestPath(currentFile);
        String bucketName = storageConfig.getBucket();
        try {
            // 首次写需要判断一下目标是否存在，存在则删除
            if (nextPosition == 0L && ossClient.doesObjectExist(bucketName, objectKey)) {
                ossClient.deleteObject(bucketName, objectKey);
            }
            AppendObjectRequest appendObjectRequest = new AppendObjectRequest(bucketName, objectKey,
                    new ByteArrayInputStream(data)).withPosition(nextPosition);
            final AppendObjectResult appendObjectResult = ossClient.appendObject(appendObjectRequest);
            // Taking the offset from the response lets the next flush continue directly after the
            // bytes just written.
            nextPosition = appendObjectResult.getNextPosition();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * A positive JavaOpts.writeMemoryBuffer overrides the heap-based choice: below 1 GiB max heap
     * gives 8 MiB, up to 4 GiB gives 16 MiB, up to 8 GiB gives 32 MiB, and anything larger 64 MiB;
     * for example, a 2 GiB heap yields 16 MiB.
     */
    private static int computeMemBufferSize() {
        if (JavaOpts.writeMemoryBuffer > 0) {
            return JavaOpts.writeMemoryBuffer;
        }
        long maxMem = Runtime.getRuntime().maxMemory();
        if (maxMem < (1024L * 1024 * 1024)) {
            return 8 * 1024 * 1024;
        } else if (maxMem <= (4L * 1024 * 1024 * 1024)) { // 1-4GB
            return 16 * 1024 * 1024;
        } else if (maxMem <= (8L * 1024 * 1024 * 1024)) { // 4-8GB
            return 32 * 1024 * 1024;
        }
        return 64 * 1024 * 1024;
    }

    /**
     * Adds the encoding and storage config to the inherited builder settings; build passes all of
     * them to the constructor.
     */
    public static class Builder extends AbstractRollingFileWriterV2.Builder {
        @SuppressWarnings("all")
        protected String fileEncoding;
        protected OssStorageConfig storageConfig;

        public OssFlatFileWriter.Builder fileEncoding(String fileEncoding) {
            this.fileEncoding = fileEncoding;
            return this;
        }

        public OssFlatFileWriter.Builder storageConfig(OssStorageConfig storageConfig) {
            this.storageConfig = storageConfig;
            return this;
        }

        @SuppressWarnings("all")
        @Override
        public OssFlatFileWriter build() {
            return new OssFlatFileWriter(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow,
                    participant, storageConfig);
        }
    }

}
