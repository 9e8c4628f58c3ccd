/*
 * Merges ORC files by reading each source batch by batch and adding the batches to one ORC writer
 * per target. Each batch becomes a block whose rows and bytes are estimated from the reader's
 * progress, so targets can split at batch boundaries and not only at file boundaries. Writers are
 * created on roll-over, and only close flushes and closes them.
 */
package com.veldevel.tools.loaddump.dumper.merge;

import com.veldevel.tools.loaddump.common.model.storage.LocalFileSystemConfig;
import com.veldevel.tools.loaddump.dumper.writer.AbstractRollingFileWriterV2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.CompressionKind;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.apache.orc.RecordReader;
import org.apache.orc.TypeDescription;
import org.apache.orc.Writer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcFileMerger
        extends AbstractBlockSizeFileMerger<VectorizedRowBatch> {

    private static final Logger log = LoggerFactory.getLogger(OrcFileMerger.class);
    private final Map<String, Writer> path2Writer = new HashMap<>();
    private final Configuration conf = LocalFileSystemConfig.createRawLocal();

    public OrcFileMerger(Long blockSizeBytes, Long blockRow) {
        super(blockSizeBytes, blockRow);
    }

    @Override
    protected void doWrite(String fromPath, String toPath, DataBlock<VectorizedRowBatch> data) throws IOException {
        Writer writer = path2Writer.get(toPath);
        if (writer == null) {
            throw new IllegalStateException("Failed to find writer by path, " + toPath);
        }
        writer.addRowBatch(data.getData());
    }

    @Override
    protected void doOnRollOver(String fromPath, String toPath) throws Exception {
        TypeDescription schema;
        CompressionKind compression;
        // The target's schema and compression are taken from the first source routed to it; later
        // sources sharing that writer must match it.
        try (Reader reader = OrcFile.createReader(new Path(fromPath), OrcFile.readerOptions(conf))) {
            schema = reader.getSchema();
            compression = reader.getCompressionKind();
        }
        OrcFile.WriterOptions option = OrcFile.writerOptions(conf).setSchema(schema).compress(compression)
                .overwrite(true);
        path2Writer.put(toPath, OrcFile.createWriter(new Path(toPath), option));
    }

    @Override
    protected void forEachDataBlock(String fromPath, AbstractRollingFileWriterV2.FileMetaInfo fileMeta,
            Consumer<DataBlock<VectorizedRowBatch>> fn) {
        try (Reader reader = OrcFile.createReader(new Path(fromPath), OrcFile.readerOptions(conf))) {
            // The same batch object is refilled by each nextBatch call, so a block's data is only
            // valid until the consumer returns.
            VectorizedRowBatch batch = reader.getSchema().createRowBatch();
            RecordReader rows = reader.rows();
            float lastProgress = 0;
            boolean hasData = false;
            while (rows.nextBatch(batch)) {
                hasData = true;
                if (batch != null) {
                    // The progress gained since the last batch scales the file's metadata totals:
                    // with 10000 rows and 2000000 bytes, progress going from 0.25 to 0.5 charges
                    // the block 2500 rows and 500000 bytes. The casts truncate, so the charged
                    // totals can fall slightly short of the metadata.
                    double ratio = rows.getProgress() - lastProgress;
                    lastProgress = rows.getProgress();
                    fn.accept(new DataBlock<>(batch, (long) (fileMeta.getRows() * ratio),
                            (long) (fileMeta.getSizeBytes() * ratio)));
                }
            }
            // An empty batch charged 0 rows and 0 bytes fits any existing target, and opens a new
            // one when none exists yet.
            if (!hasData) {
                // 空 Orc 文件也要写入
                fn.accept(new DataBlock<>(reader.getSchema().createRowBatch(), 0L, 0L));
            }
            rows.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws Exception {
        // Every writer gets a close attempt even after a failure; the first failure is rethrown
        // with later ones attached as suppressed, after the map is cleared so that a repeated
        // close does nothing.
        Exception failure = null;
        for (Writer writer : path2Writer.values()) {
            try {
                writer.close();
            } catch (Exception e) {
                log.warn("Failed to close writer", e);
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        path2Writer.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
