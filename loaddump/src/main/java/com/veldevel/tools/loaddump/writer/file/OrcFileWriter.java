/*
 * Writes rows of strings into ORC files and rolls to new files through the base class. Builder
 * opens the first ORC writer on initFile using an all-string struct schema made from the column
 * names; the constructor keeps that writer and allocates one row batch reused for every file.
 * write fills one batch row per call and hands the batch to the ORC writer when it is full, while
 * flush pushes a partial batch. The first current call keeps the initial file; later calls open a
 * new file with the same schema and configuration, and attemptCloseResource flushes pending rows
 * before closing.
 */
package com.veldevel.tools.loaddump.writer.file;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.io.Flushable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.CompressionKind;
import org.apache.orc.OrcFile;
import org.apache.orc.TypeDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * orc file writer by {@link org.apache.orc.Writer}.
 *
 */
public class OrcFileWriter extends AbstractRollingFileWriter implements Flushable {

    private static final Logger log = LoggerFactory.getLogger(OrcFileWriter.class);

    /**
     * Starts true so that the first current call consumes it and keeps the writer opened by the
     * builder instead of replacing it.
     */
    private AtomicBoolean state;
    private Configuration conf;
    private TypeDescription schema;
    private org.apache.orc.Writer writer;
    /**
     * Created from the writer's schema and reused across rolled files; it is reset after each
     * flush.
     */
    private VectorizedRowBatch batch;

    private OrcFileWriter(Configuration conf, TypeDescription schema, org.apache.orc.Writer writer, String initFile,
            int groupNo, String filePath, String fileName, String fileSuffix) {
        super(groupNo, filePath, fileName, fileSuffix);
        this.conf = conf;
        this.writer = writer;
        this.schema = schema;
        this.activeFile = initFile;
        this.batch = writer.getSchema().createRowBatchV2();
        this.state = new AtomicBoolean(true);
    }

    @Override
    public long write(Object row) throws Exception {
        // default encoding of UTF-8
        return write((String[]) row, "UTF-8");
    }

    public long write(String[] row, String charset) throws Exception {
        // Post-increment: size is the index of the row being filled and batch.size already counts
        // it, so on an empty batch size is 0 and batch.size becomes 1.
        int size = batch.size++;
        long byteSize = 0L;
        // Each value goes to the column with the same index, cast to BytesColumnVector, which
        // matches the all-string schema the builder creates; the returned size sums the encoded
        // lengths of all values.
        for (int i = 0; i < row.length; i++) {
            byte[] bytes = getBytes(row[i], charset);
            ((BytesColumnVector) batch.cols[i]).setVal(size, bytes);
            byteSize += bytes.length;
        }
        // A full batch is handed over right away, because the next row would index past its
        // capacity.
        if (batch.size == batch.getMaxSize()) {
            flush();
        }
        return byteSize;
    }

    @Override
    public void flush() throws IOException {
        writer.addRowBatch(batch);
        // The reset empties the batch after it is handed over, so its rows are not added to the
        // file a second time.
        batch.reset();
    }

    @Override
    public void attemptCloseResource() {
        if (closed) {
            return;
        }

        if (null != writer) {
            try {
                flush();
            } catch (IOException e) {
                log.warn("Flush failed. Warn: {}", ExceptionUtils.getRootCauseMessage(e));
            } finally {
                try {
                    writer.close();
                    // closed is set only when close succeeds; writer is cleared either way, so a
                    // repeated call does nothing until current opens a new file.
                    closed = true;
                } catch (IOException e) {
                    log.warn("Close failed. Warn: {}", ExceptionUtils.getRootCauseMessage(e));
                }
                writer = null;
            }
        }
    }

    @Override
    public OrcFileWriter current() throws Exception {
        // default buffer size: 256MB
        return current(256 * 1024 * 1024);
    }

    @Override
    public OrcFileWriter current(int bufferSize) throws Exception {
        // Only the first call after construction succeeds here and returns the file opened by the
        // builder; every later call rolls to a new file.
        if (state.compareAndSet(true, false)) {
            return this;
        }

        String activeFilePath = createNewFile();

        // 重置 closed 状态为 false
        closed = false;

        activeFile = activeFilePath;

        // The schema and configuration from construction are reused, so every rolled file has the
        // same column layout and options.
        Configuration conf = this.conf;
        TypeDescription schema = this.schema;
        writer = createOrcWriter(schema, conf, new Path(activeFilePath));
        return this;
    }

    public static class Builder {
        private String initFile;
        private int groupNo;
        private String filePath;
        private String fileName;
        /**
         * The suffix defaults to the ORC format's default suffix unless withFileSuffix overrides
         * it.
         */
        private String fileSuffix = DataFormat.ORC.getDefaultFileSuffix();
        private Configuration conf = new Configuration();
        private TypeDescription schema;

        public Builder withInitFile(String initFile) {
            this.initFile = initFile;
            return this;
        }

        public Builder withGroupNo(int groupNo) {
            this.groupNo = groupNo;
            return this;
        }

        public Builder withFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder withFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder withFileSuffix(String fileSuffix) {
            this.fileSuffix = fileSuffix;
            return this;
        }

        public Builder withConf(Configuration conf) {
            this.conf = conf;
            return this;
        }

        public Builder withColumnNames(List<String> columnNames) {
            // A null or empty list is rejected, and every call replaces any schema set earlier.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(columnNames), "Column names is null");
            this.schema = TypeDescription.createStruct();
            for (String columnName : columnNames) {
                // all support string type
                this.schema.addField(columnName, getMappedTypeDescription(null));
            }
            return this;
        }

        static TypeDescription getMappedTypeDescription(String dataType) {
            return TypeDescription.createString();
        }

        public OrcFileWriter build() throws Exception {
            // withColumnNames must also be called before build, because the schema is set only
            // there.
            Preconditions.checkArgument(initFile != null, "init file is null");

            // create orc writer
            Configuration conf = this.conf;
            TypeDescription schema = this.schema;
            org.apache.orc.Writer writer = createOrcWriter(schema, conf, new Path(initFile));
            // The constructor is private, so this builder is the only way to create the writer.
            return new OrcFileWriter(conf, schema, writer, initFile, groupNo, filePath, fileName, fileSuffix);
        }
    }

    static org.apache.orc.Writer createOrcWriter(TypeDescription schema, Configuration conf, Path path)
            throws Exception {
        // Overwrites any existing file at the path, uses a 1 MiB stripe size with enforced buffer
        // size, the speed encoding strategy, ZSTD compression and file version 0.12.
        return OrcFile.createWriter(path, OrcFile.writerOptions(conf).setSchema(schema)
                .overwrite(true).stripeSize(1024 * 1024).enforceBufferSize()
                .encodingStrategy(OrcFile.EncodingStrategy.SPEED).compress(CompressionKind.ZSTD)
                .version(OrcFile.Version.V_0_12));
    }
}
