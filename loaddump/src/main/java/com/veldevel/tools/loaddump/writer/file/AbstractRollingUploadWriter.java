/*
 * Wraps a local rolling writer so that each finished block is uploaded. Rows go straight to the
 * local writer; on rollover, finish or empty-file creation, the local writer acts first and upload
 * then sends the result on. The wrapper copies its path, name, suffix, block size, block row limit
 * and participant count from the local writer, which must not itself be an upload writer.
 */
package com.veldevel.tools.loaddump.writer.file;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据本地写入后上传文件到指定存储的Writer,支持指定写入块大小，超过块大小即滚动写入即自动上传;
 * 这里对本地文件Writer做一次包装以适配数据上传操作
 */
public abstract class AbstractRollingUploadWriter extends AbstractRollingFileWriterV2 {
    private static final Logger log = LoggerFactory.getLogger(AbstractRollingUploadWriter.class);
    protected AbstractRollingFileWriterV2 localFileWriter;

    public AbstractRollingUploadWriter(
            AbstractRollingFileWriterV2 localFileWriter) {
        super(localFileWriter.getFilePath(), localFileWriter.getFileName(), localFileWriter.getFileSuffix(), localFileWriter.blockSize, localFileWriter.blockRow, localFileWriter.participant.get());
        Preconditions.checkState(!(localFileWriter instanceof AbstractRollingUploadWriter), "Local file writer shouldn't be a RollingUploadWriter instance");
        this.localFileWriter = localFileWriter;
    }

    @Override
    protected long writeInternal(Object line) throws Exception {
        return localFileWriter.writeInternal(line);
    }

    @Override
    protected void rollover() throws Exception {
        // The local writer rolls first, so its finished file is closed before upload runs, and
        // only then does this writer's own state roll.
        localFileWriter.rollover();
        upload();
        super.rollover();
    }

    @Override
    protected void finishOff() throws Exception {
        // Closing the local writer first finishes its last block before the existence check and
        // the final upload.
        localFileWriter.close();
        // 最后一个分片，判断当前文件是否存在再决定是否上传
        if (FileUtils.exists(this.currentFilePath)) {
            upload();
        }
        super.finishOff();
    }

    protected abstract void upload() throws IOException;

    @Override
    public void createEmpty() throws IOException {
        localFileWriter.createEmpty();
        upload();
    }

    public void setLocalFileWriter(AbstractRollingFileWriterV2 localFileWriter) {
        this.localFileWriter = localFileWriter;
    }

}
