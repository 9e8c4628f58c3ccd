/*
 * Writes each record's toString text into a buffered character stream that goes through the
 * storage compressor into a file on the writer's filesystem. The stream is opened lazily on the
 * first write. It is closed on rollover, so the next write opens the file at the then-current
 * path. No separator is added between records, so any line ending must already be part of the
 * record text.
 */
package com.veldevel.tools.loaddump.dumper.writer;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.hadoop.fs.Path;

/** TXT/CSV 文件转储器 */
public class FlatFileWriterV2 extends AbstractFsWriter {

    /**
     * Null between files; the first write after construction or rollover opens it.
     */
    protected BufferedWriter bw;
    protected final String fileEncoding;

    protected FlatFileWriterV2(String filePath, String fileName, String fileSuffix,
            String fileEncoding, boolean retainEmptyFile, long blockSize, int blockRow,
            int participant, StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, retainEmptyFile, blockSize, blockRow, participant,
                storageConfig);
        this.fileEncoding = fileEncoding;
    }

    public static class Builder extends AbstractRollingFileWriterV2.Builder {
        protected String fileEncoding;

        public Builder fileEncoding(String fileEncoding) {
            this.fileEncoding = fileEncoding;
            return this;
        }

        @Override
        protected AbstractRollingFileWriterV2 construct() throws Exception {
            return new FlatFileWriterV2(filePath, fileName, fileSuffix, fileEncoding,
                    retainEmptyFile, blockSize, blockRow, participant, storageConfig);
        }
    }

    @Override
    protected void createEmptyInternal() throws Exception {
        // Deletes any existing file (non-recursively) and then creates and closes it, leaving a
        // zero-length file at the path.
        Path p = getFsPath();
        if (fs.exists(p)) {
            fs.delete(p, false);
        }
        fs.create(p).close();
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        if (bw != null) {
            // Closing the writer flushes its 1 MiB buffer and the compressor before the parent's
            // close runs.
            bw.close();
            bw = null;
        }
        super.close();
        closed = true;
    }

    @Override
    protected long writeInternal(Object line) throws Exception {
        if (bw == null) {
            bw = createBufferWriter();
        }
        if (line == null) {
            // A null record still opens the stream and so creates the file, but it counts zero
            // bytes.
            return 0;
        }
        String raw = line.toString();
        bw.write(raw);
        // Measured with the platform default charset, before compression, so the result
        // approximates the text size rather than the bytes on disk.
        return raw.getBytes().length;
    }

    @Override
    protected void rollover() throws Exception {
        // Assumes at least one write has opened the stream since the last rollover.
        bw.close();
        bw = null;
        super.rollover();
    }

    protected BufferedWriter createBufferWriter() throws IOException {
        // Overwrite is true, so an existing file at the path is replaced.
        OutputStream os = fs.create(getFsPath(), true);
        os = storageConfig.getCompressor().compress(os);
        return new BufferedWriter(new OutputStreamWriter(os, fileEncoding), 1024 * 1024);
    }
}
