/*
 * Writes text to a rolling sequence of files through a buffered writer in a chosen encoding.
 * current asks the base class for a new file path, opens a writer on it and clears the closed
 * flag; write appends text to that writer; attemptCloseResource flushes and closes it. Because
 * writer starts null, current must run before the first write.
 */
package com.veldevel.tools.loaddump.writer.file;

import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认导出的文件写入类型实现
 */
public class DefaultFileWriter extends AbstractRollingFileWriter {

    private static final Logger log = LoggerFactory.getLogger(DefaultFileWriter.class);

    private String fileEncoding;
    private BufferedWriter writer;

    public DefaultFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding) {
        // With no group number given, Integer.MAX_VALUE is passed to the base class as the group
        // number.
        this(Integer.MAX_VALUE, filePath, fileName, fileSuffix, fileEncoding);
    }

    public DefaultFileWriter(int groupNo, String filePath, String fileName, String fileSuffix, String fileEncoding) {
        super(groupNo, filePath, fileName, fileSuffix);
        this.fileEncoding = fileEncoding;
    }

    /**
     * 写入一行文本到文件中
     */
    @Override
    public long write(Object line) throws Exception {
        String raw = line.toString();

        writer.write(raw);
        // No line separator is added, and the returned count comes from re-encoding the string, so
        // in UTF-8 "é" counts as 2 bytes while it is one char.
        return raw.getBytes(fileEncoding).length;
    }

    @Override
    public void attemptCloseResource() {
        if (closed) {
            return;
        }

        if (null != writer) {
            try {
                writer.flush();
            } catch (IOException e) {
                log.warn("Flush failed. Warn: {}", ExceptionUtils.getRootCauseMessage(e));
            } finally {
                try {
                    writer.close();
                    // closed is set only when close succeeds, but writer is cleared either way, so
                    // a repeated call finds no writer and does nothing.
                    closed = true;
                } catch (IOException e) {
                    log.warn("Close failed. Warn: {}", ExceptionUtils.getRootCauseMessage(e));
                }
                this.writer = null;
            }
        }
    }

    @Override
    public DefaultFileWriter current() throws Exception {
        // The buffer size comes from the fs.page system property, defaulting to 1048576;
        // BufferedWriter measures it in chars.
        return current(Integer.getInteger("fs.page", 1024 * 1024));
    }

    /***
     * 使用指定 buffersize 打开新的写入文件
     */
    @Override
    public DefaultFileWriter current(int bufferSize) throws Exception {
        // The previous writer is not closed here, so attemptCloseResource should run before
        // rolling to the next file.
        String activeFilePath = createNewFile();

        // 重置 closed 状态为 false
        closed = false;

        activeFile = activeFilePath;
        FileOutputStream fos = new FileOutputStream(activeFilePath);
        this.writer = new BufferedWriter(new OutputStreamWriter(fos, this.fileEncoding), bufferSize);
        return this;
    }
}
