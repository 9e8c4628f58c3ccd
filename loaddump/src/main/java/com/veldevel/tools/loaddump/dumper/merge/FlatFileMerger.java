/*
 * Merges files by raw byte copy. Each source is one block whose row and byte counts come from its
 * metadata, and its whole content is transferred through FileChannel into the chosen target's
 * output stream. path2OutputStream holds one append-mode stream per target, opened on roll-over
 * and closed only by close.
 */
package com.veldevel.tools.loaddump.dumper.merge;

import com.veldevel.tools.loaddump.common.model.storage.LocalPathUtils;
import com.veldevel.tools.loaddump.dumper.writer.AbstractRollingFileWriterV2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 适用于按字节流式拷贝的文件合并，例如 <code>.csv</code> 类型的文件 <br/>
 *
 */
public class FlatFileMerger extends AbstractBlockSizeFileMerger<FileChannel> {

    private static final Logger log = LoggerFactory.getLogger(FlatFileMerger.class);

    protected final Map<String, OutputStreamWrapper> path2OutputStream = new HashMap<>();

    public FlatFileMerger(Long blockSizeBytes, Long blockRow) {
        super(blockSizeBytes, blockRow);
    }

    @Override
    protected void forEachDataBlock(String fromPath, AbstractRollingFileWriterV2.FileMetaInfo fileMetaInfo,
            Consumer<DataBlock<FileChannel>> fn) {
        try (FileInputStream in = new FileInputStream(LocalPathUtils.toFile(fromPath));
                FileChannel fromChannel = in.getChannel()) {
            // The channel is closed when this method returns, so the consumer must finish with it
            // inside accept, as merge does.
            fn.accept(new DataBlock<>(fromChannel, fileMetaInfo.getRows(), fileMetaInfo.getSizeBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

    }

    @Override
    protected void doOnRollOver(String fromPath, String toPath) throws Exception {
        this.path2OutputStream.put(toPath,
                new OutputStreamWrapper(0, new FileOutputStream(LocalPathUtils.toFile(toPath), true)));
    }

    @Override
    protected void doWrite(String fromPath, String toPath, DataBlock<FileChannel> data) throws IOException {
        FileChannel channel = data.getData();
        OutputStreamWrapper wrapper = path2OutputStream.get(toPath);
        if (wrapper != null) {
            // transferFrom writes at the given offset without moving the target channel's
            // position, so outputPos is tracked here and advanced by the bytes actually moved: a
            // 500-byte source copied into a target at 1200 leaves it at 1700. Reading starts at
            // the source's current position, which lets a subclass skip a prefix first.
            wrapper.outputPos += wrapper.outputStream.getChannel()
                    .transferFrom(channel, wrapper.outputPos, channel.size());
        } else {
            throw new IllegalStateException("Failed to find output stream by path, " + toPath);
        }
    }

    @Override
    public void close() throws Exception {
        // Each stream is closed on its own; a failure is logged and the remaining streams are
        // still closed.
        path2OutputStream.values().forEach(item -> {
            try {
                item.outputStream.close();
            } catch (Exception e) {
                log.warn("Failed to close the stream", e);
            }
        });
    }

    protected static class OutputStreamWrapper {

        /**
         * Offset in the target where the next block will be written.
         */
        protected long outputPos;
        protected final FileOutputStream outputStream;

        public OutputStreamWrapper(long outputPos, FileOutputStream outputStream) {
            this.outputPos = outputPos;
            this.outputStream = outputStream;
        }
    }
}
