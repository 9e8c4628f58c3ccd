/*
 * Writes string rows into Parquet files, rolling to a new file when asked. The Builder builds a
 * schema in which every column is a required UTF-8 string and opens the first file. write turns
 * each row into a SimpleGroup and passes it to the ParquetWriter, which buffers rows and writes
 * row groups itself. The first current() call keeps the Builder's file and later calls open a new
 * one. Writers are created through a ParquetWriter constructor that is looked up by reflection and
 * cached in a static field.
 */
package com.veldevel.tools.loaddump.writer.file;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.Pair;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.crypto.FileEncryptionProperties;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.hadoop.example.GroupWriteSupport;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.util.HadoopOutputFile;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Types;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetFileWriter extends AbstractRollingFileWriter {

    private static final Logger log = LoggerFactory.getLogger(ParquetFileWriter.class);
    /**
     * Flipped from true to false by the first current() call only.
     */
    private AtomicBoolean state;
    private Configuration conf;
    private MessageType schema;
    private ParquetWriter<Group> writer;

    private ParquetFileWriter(Configuration conf, MessageType schema, ParquetWriter<Group> writer, String initFile, int groupNo, String filePath, String fileName, String fileSuffix) {
        super(groupNo, filePath, fileName, fileSuffix);
        this.conf = conf;
        this.writer = writer;
        this.schema = schema;
        this.activeFile = initFile;
        state = new AtomicBoolean(true);
    }

    @Override
    public long write(Object row) throws Exception {
        return write((String[]) row, "UTF-8");
    }


    public long write(String[] row, String charset) throws Exception {
        long byteSize = 0L;
        SimpleGroup group = new SimpleGroup(this.schema);
        // Values are matched to schema fields by position.
        for (int i = 0; i < row.length; i++) {
            // Columns are declared required, so a null is written as
            // Constants.CsvConsts.ASCII_NULL_STRING rather than left empty.
            String data = row[i] == null ? Constants.CsvConsts.ASCII_NULL_STRING : row[i];
            group.add(i, data);
            // Counts encoded bytes in the given charset, so a multi-byte character adds more than
            // one.
            byteSize += getBytes(data, charset).length;
        }
        this.writer.write(group);
        return byteSize;
    }

    @Override
    public void attemptCloseResource() {
        if (closed) {
            return;
        }
        if (this.writer != null) {
            try {
                // Closing writes out the buffered row group and the file footer. The writer
                // reference is dropped even if this fails, so a failed close is not retried, and
                // closed stays false.
                this.writer.close();
                closed = true;
            } catch (IOException e) {
                log.warn("Close failed. Warn: {}", ExceptionUtils.getRootCauseMessage(e));
            }
            this.writer = null;
        }
    }

    @Override
    public ParquetFileWriter current() throws Exception {
        return current(268435456);
    }

    @Override
    public ParquetFileWriter current(int bufferSize) throws Exception {
        // Only the first call keeps the file opened by the Builder; each later call asks
        // createNewFile for a path and opens a new writer on it.
        if (state.compareAndSet(true, false)) {
            return this;
        }
        String activeFilePath = createNewFile();
        closed = false;
        this.activeFile = activeFilePath;
        MessageType schema = this.schema;
        Configuration conf = this.conf;
        this.writer = createParquetWriter(schema, conf, new org.apache.hadoop.fs.Path(activeFilePath));
        return this;
    }


    public static class Builder {
        private MessageType schema;
        private String initFile;
        private int groupNo;
        private String filePath;
        private String fileName;
        private String fileSuffix = DataFormat.PAR.getDefaultFileSuffix();
        private Configuration conf = new Configuration();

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

        /**
         * Each name becomes a required BINARY field annotated as a string, in list order; schema
         * stays null unless this is called before build.
         */
        public Builder withColumnNames(String schemaName, List<String> columnNames) {
            Types.MessageTypeBuilder mtb = org.apache.parquet.schema.Types.buildMessage();

            for (String columnName : columnNames) {
                Pair<PrimitiveType.PrimitiveTypeName, LogicalTypeAnnotation> pair = getMappedPrimitiveType(null);
                mtb.required(pair.getLeft()).as(pair.getRight()).named(columnName);
            }
            schema = mtb.named(schemaName);
            return this;
        }

        // every column is currently written as a UTF-8 string
        static Pair<PrimitiveType.PrimitiveTypeName, LogicalTypeAnnotation> getMappedPrimitiveType(String dataType) {
            return new Pair<>(PrimitiveType.PrimitiveTypeName.BINARY, LogicalTypeAnnotation.stringType());
        }

        public ParquetFileWriter build() throws Exception {
            // Fails with IllegalArgumentException when no initial file is set, before any writer
            // is opened.
            Preconditions.checkArgument(initFile != null, "init file is null");
            MessageType schema = this.schema;
            Configuration conf = this.conf;
            ParquetWriter<Group> writer = ParquetFileWriter.createParquetWriter(schema, conf, new org.apache.hadoop.fs.Path(initFile));
            return new ParquetFileWriter(conf, schema, writer, initFile, groupNo, filePath, fileName, fileSuffix);
        }

    }


    /**
     * Reflective handle to the ParquetWriter constructor, filled on first use and reused
     * afterwards.
     */
    static Constructor<ParquetWriter> constructor;

    /**
     * Synchronized so that concurrent first calls look the constructor up and make it accessible
     * only once. Any reflective failure, including one thrown by the constructor itself, is
     * rethrown as a RuntimeException.
     */
    static synchronized ParquetWriter<Group> newParquetWriterInstance(OutputFile file, org.apache.parquet.hadoop.ParquetFileWriter.Mode mode, GroupWriteSupport writeSupport, CompressionCodecName compressionCodecName, long rowGroupSize, boolean validating, Configuration conf, int maxPaddingSize, ParquetProperties encodingProps, FileEncryptionProperties encryptionProps) {
        try {
            if (constructor == null) {
                constructor = ParquetWriter.class.getDeclaredConstructor(OutputFile.class, org.apache.parquet.hadoop.ParquetFileWriter.Mode.class, WriteSupport.class, CompressionCodecName.class, long.class, boolean.class, Configuration.class, int.class,
                        ParquetProperties.class, FileEncryptionProperties.class);
                constructor.setAccessible(true);
            }
            return constructor.newInstance(file, mode, writeSupport, compressionCodecName, rowGroupSize, validating, conf, maxPaddingSize, encodingProps, encryptionProps);
        } catch (Exception e) {
            throw new RuntimeException("Get parquet writer constructor failed", e);
        }
    }

    static ParquetWriter<Group> createParquetWriter(MessageType schema, org.apache.hadoop.conf.Configuration originConf, org.apache.hadoop.fs.Path path) throws Exception {
        // Stores the schema in the Configuration, where GroupWriteSupport reads it back when the
        // writer initializes; the conf is changed in place.
        GroupWriteSupport.setSchema(schema, originConf);
        // Pages are held to 1 MiB, and the size is checked by estimate between every 100 and 10000
        // rows. Dictionary pages are capped at 1 MiB.
        ParquetProperties encodingProps = ParquetProperties.builder()
                .withBloomFilterEnabled(false)
                .estimateRowCountForPageSizeCheck(true)
                .withMinRowCountForPageSizeCheck(100)
                .withMaxRowCountForPageSizeCheck(10000)
                // 每页行数上限
                .withPageRowCountLimit(20000)
                .withPageSize(1048576)
                .withPageWriteChecksumEnabled(true)
                .withByteStreamSplitEncoding(true)
                .withWriterVersion(ParquetProperties.WriterVersion.PARQUET_2_0)
                .withDictionaryEncoding(true)
                // 字典编码页大小
                .withDictionaryPageSize(1048576)
                .build();

        // OVERWRITE replaces an existing file. Row groups target 8 MiB with ZSTD compression, no
        // validation, no padding and no encryption.
        return newParquetWriterInstance(HadoopOutputFile.fromPath(path, originConf),
                org.apache.parquet.hadoop.ParquetFileWriter.Mode.OVERWRITE, new GroupWriteSupport(),
                CompressionCodecName.ZSTD,
                8388608L,
                false,
                originConf,
                0,
                encodingProps, null);
    }

}
