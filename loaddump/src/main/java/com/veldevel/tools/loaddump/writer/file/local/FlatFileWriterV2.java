/*
 * Writes row text into rolling files through a buffered character stream in the configured
 * encoding. writeInternal opens the stream lazily on currentFilePath, and rollover closes it. The
 * next row then opens a fresh stream on whatever path the base holds at that point. close shuts
 * the last stream and marks the writer closed.
 */
package com.veldevel.tools.loaddump.writer.file.local;

import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 平面文件写入器; <br/>
 * 基于 {@link AbstractRollingFileWriterV2} 提供的能力，实现了平面文件写入功能
 */
public class FlatFileWriterV2 extends AbstractRollingFileWriterV2 {


    /**
     * 字符流
     */
    protected BufferedWriter bw;

    /**
     * 文件编码方式
     */
    protected final String fileEncoding;


    public FlatFileWriterV2(String filePath,
            String fileName,
            String fileSuffix,
            String fileEncoding,
            long blockSize,
            int blockRow,
            int participant) {
        super(filePath, fileName, fileSuffix, blockSize, blockRow, participant);
        this.fileEncoding = fileEncoding;
    }

    @Override
    public void close() throws Exception {
        // Repeat calls return at once, and closed is set even if no stream was ever opened.
        if (closed) {
            return;
        }
        if (bw != null) {
            bw.close();
            bw = null;
        }
        closed = true;
    }

    /**
     * 写入 line
     *
     * @param line 写入的对象
     *
     * @return 表示已成功写入的字节数
     */
    @Override
    protected long writeInternal(Object line) throws Exception {
        if (bw == null) {
            // The stream opens only on first use after construction or a rollover, so a block that
            // gets no call here creates no file.
            bw = createBufferWriter();
        }
        if (line == null) {
            // A null line still opens the stream and counts 0 bytes. CsvFileWriter relies on this
            // when no header is set.
            return 0;
        }
        String raw = line.toString();
        bw.write(raw);
        // The byte count uses String.getBytes() with the JVM default charset.
        return raw.getBytes().length;
    }

    @Override
    protected void rollover() throws Exception {
        super.rollover();
        // 封存旧的写入组件
        bw.close();
        bw = null;
    }

    protected BufferedWriter createBufferWriter() throws IOException {
        if (!FileUtils.exists(currentFilePath)) {
            FileUtils.touch(new File(currentFilePath));
        }
        // Files.newOutputStream truncates an existing file, so a reused path starts empty.
        OutputStream os = Files.newOutputStream(Paths.get(currentFilePath));
        return new BufferedWriter(new OutputStreamWriter(os, fileEncoding), 1048576);
    }

    public static class Builder extends AbstractRollingFileWriterV2.Builder {

        /**
         * 字符编码
         */
        protected String fileEncoding;

        public Builder fileEncoding(String fileEncoding) {
            this.fileEncoding = fileEncoding;
            return this;
        }

        /**
         * Subclass builders override this to return their own writer type.
         */
        public AbstractRollingFileWriterV2 build() {
            return new FlatFileWriterV2(filePath, fileName, fileSuffix, fileEncoding, blockSize, blockRow, participant);
        }
    }
}
