/*
 * Merges Parquet files by appending whole source files, row groups included, to one
 * ParquetFileWriter per target. Each source is therefore a single block charged with its metadata
 * row and byte counts. Roll-over opens and starts a writer using the schema of the source that
 * triggered it; close ends every writer, which writes the footers.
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
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.hadoop.util.HadoopOutputFile;
import org.apache.parquet.schema.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetFileMerger
        extends AbstractBlockSizeFileMerger<Void> {

    private static final Logger log = LoggerFactory.getLogger(ParquetFileMerger.class);
    private final Map<String, ParquetFileWriter> path2Writer = new HashMap<>();
    private final Configuration conf = LocalFileSystemConfig.createRawLocal();

    public ParquetFileMerger(Long blockSizeBytes, Long blockRow) {
        super(blockSizeBytes, blockRow);
    }

    @Override
    protected void doWrite(String fromPath, String toPath, DataBlock<Void> data) throws IOException {
        ParquetFileWriter writer = path2Writer.get(toPath);
        if (writer == null) {
            throw new IllegalStateException("Failed to find writer by path, " + toPath);
        }
        // appendFile copies the source's row groups into the open writer; the block carries no
        // data because the source path is all this needs.
        writer.appendFile(conf, new Path(fromPath));
    }

    @Override
    protected void doOnRollOver(String fromPath, String toPath) throws Exception {
        MessageType schema;
        // The target's schema comes from the footer of the source that caused the roll-over.
        try (ParquetFileReader reader = ParquetFileReader.open(HadoopInputFile.fromPath(new Path(fromPath), conf))) {
            schema = reader.getFooter().getFileMetaData().getSchema();
        }
        // OVERWRITE replaces any file already at the target path, and 8 * 1024 * 1024 gives an 8
        // MiB row-group size.
        ParquetFileWriter writer = new ParquetFileWriter(
                HadoopOutputFile.fromPath(new Path(toPath), conf),
                schema, ParquetFileWriter.Mode.OVERWRITE, 8 * 1024 * 1024,
                0, 64, Integer.MAX_VALUE, true);
        // start writes the file header and must run before any appendFile call on this writer.
        writer.start();
        path2Writer.put(toPath, writer);
    }

    @Override
    protected void forEachDataBlock(String fromPath, AbstractRollingFileWriterV2.FileMetaInfo fileMetaInfo,
            Consumer<DataBlock<Void>> fn) {
        fn.accept(new DataBlock<>(null, fileMetaInfo.getRows(), fileMetaInfo.getSizeBytes()));
    }

    @Override
    public void close() throws Exception {
        Exception failure = null;
        for (ParquetFileWriter writer : path2Writer.values()) {
            try {
                // end writes the footer; a target whose end fails is left without a footer, and the
                // first failure is rethrown once every writer has been ended.
                writer.end(new HashMap<>());
            } catch (Exception e) {
                log.warn("Failed to close writer", e);
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        // Cleared before any rethrow, so a repeated close does not end the same writers twice.
        path2Writer.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
