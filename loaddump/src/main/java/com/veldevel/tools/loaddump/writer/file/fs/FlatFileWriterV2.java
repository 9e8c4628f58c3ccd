/*
 * Writes each object's string form, in the given encoding, to a buffered and optionally compressed
 * stream on the file system. The stream opens lazily on the first write to a file and is closed on
 * rollover and on close, so each numbered file gets its own stream.
 */
package com.veldevel.tools.loaddump.writer.file.fs;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.hadoop.fs.Path;

public class FlatFileWriterV2 extends AbstractFsWriter {

    protected BufferedWriter bw;
    protected final String fileEncoding;

    protected FlatFileWriterV2(String filePath, String fileName,
            String fileSuffix, String fileEncoding, boolean retainEmptyFile,
            long blockSize, int blockRow, int participant, StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, retainEmptyFile, blockSize, blockRow, participant, storageConfig);
        this.fileEncoding = fileEncoding;
    }

    @Override
    protected void createEmptyInternal() throws Exception {
        Path path = getFsPath();
        // Any existing file is removed first, so a kept empty file starts with no content.
        if (fs.exists(path)) {
            fs.delete(path, false);
        }
        fs.create(path).close();
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        if (this.bw != null) {
            this.bw.close();
            this.bw = null;
        }
        super.close();
        closed = true;
    }

    @Override
    protected long writeInternal(Object line) throws Exception {
        if (bw == null) {
            this.bw = createBufferWriter();
        }
        // A null line still opens the file and counts as a row in write, but adds no bytes.
        if (line == null) {
            return 0;
        }
        String raw = line.toString();
        // No separator is added, so each line must carry its own line ending.
        bw.write(raw);
        // Counted in the platform default charset before compression, which can differ from
        // fileEncoding and from the size on disk.
        return raw.getBytes().length;
    }

    @Override
    protected void rollover() throws Exception {
        // When reached from write, bw is non-null because writeInternal opened it just before.
        bw.close();
        bw = null;
        super.rollover();
    }

    protected BufferedWriter createBufferWriter() throws IOException {
        // Overwrites any existing file; the compressor wraps the raw stream, so text is encoded
        // before it is compressed.
        OutputStream os = fs.create(getFsPath(), true);
        os = storageConfig.getCompressor().compress(os);
        // The writer encodes with fileEncoding, so a null or unknown encoding fails when the first
        // file is opened.
        return new BufferedWriter(new OutputStreamWriter(os, this.fileEncoding), 1024 * 1024 /*1M*/);
    }

    public static class Builder extends AbstractRollingFileWriterV2.Builder {

        protected String fileEncoding;

        public Builder() {
            super();
        }

        public Builder fileEncoding(String fileEncoding) {
            this.fileEncoding = fileEncoding;
            return this;
        }

        @Override
        protected AbstractRollingFileWriterV2 construct() throws Exception {
            return new FlatFileWriterV2(filePath, fileName, fileSuffix, fileEncoding, retainEmptyFile, blockSize,
                    blockRow, participant, storageConfig);
        }
    }
}
