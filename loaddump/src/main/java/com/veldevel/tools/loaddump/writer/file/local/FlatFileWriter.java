/*
 * Writes each row's text to one active file through a buffered character stream in a configurable
 * encoding. current() must run first: it asks the base for a new file path, opens that file and
 * resets the closed flag. write then appends rows and reports their encoded size.
 * attemptCloseResource flushes and closes the stream once.
 */
package com.veldevel.tools.loaddump.writer.file.local;

import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriter;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扁平文件写入组件<br/>
 * 用于通过字符流写出，带字符转码功能的扁平格式文件
 *
 * @deprecated 请使用 {@link FlatFileWriterV2} 替代
 */
@Deprecated
public class FlatFileWriter extends AbstractRollingFileWriter {

    private static final Logger log = LoggerFactory.getLogger(FlatFileWriter.class);

    /**
     * 字符编码
     */
    private String fileEncoding;

    /**
     * 字符流
     */
    private BufferedWriter writer;

    public FlatFileWriter(String filePath, String fileName, String fileSuffix, String fileEncoding) {
        // Passes Integer.MAX_VALUE as the group number.
        this(Integer.MAX_VALUE, filePath, fileName, fileSuffix, fileEncoding);
    }

    public FlatFileWriter(int groupNo, String filePath, String fileName, String fileSuffix, String fileEncoding) {
        super(groupNo, filePath, fileName, fileSuffix);
        this.fileEncoding = fileEncoding;
    }

    @Override
    public long write(Object line) throws Exception {
        String raw = line.toString();
        writer.write(raw);
        // Returns the encoded length in fileEncoding, so "abc" in UTF-8 gives 3, even though the
        // text may still sit in the buffer. Calling this before current() finds a null writer and
        // throws.
        return raw.getBytes(fileEncoding).length;
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public void attemptCloseResource() {
        if (closed) {
            return;
        }
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                log.warn("Flush failed. Warn: {}", ExceptionUtils.getRootCauseMessage(e));
                // Returning here still runs the finally block, so the writer is closed and dropped
                // even after a failed flush. closed becomes true only when close itself succeeds.
                return;
            } finally {
                try {
                    writer.close();
                    closed = true;
                } catch (IOException e) {
                    log.warn("Close failed. Warn: {}", ExceptionUtils.getRootCauseMessage(e));
                }
                writer = null;
            }
        }
    }

    @Override
    public FlatFileWriter current() throws Exception {
        // Uses a default buffer of 1048576 characters.
        return current(1048576);
    }

    @Override
    public FlatFileWriter current(int bufferSize) throws Exception {
        String activeFilePath = createNewFile();
        closed = false;
        activeFile = activeFilePath;
        FileOutputStream fos = new FileOutputStream(activeFilePath);
        writer = new BufferedWriter(new OutputStreamWriter(fos, fileEncoding), bufferSize);
        return this;
    }
}
