/*
 * Writes rows of string values as Parquet records through Parquet's example Group API. Each row
 * becomes one SimpleGroup, and each value is parsed to its column's primitive type. The Builder
 * derives a message schema from the column map, in the map's iteration order, and marks every
 * field optional, so null values are simply left unset. The writer is opened on the first write
 * and closed and dropped on rollover. Compression is done by Parquet, with the codec taken from
 * the storage compressor.
 */
package com.veldevel.tools.loaddump.dumper.writer;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;

import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;

/**
 * 写入 PAR 文件
 *
 */
@Slf4j
public class ParquetFileWriterV2 extends AbstractFsWriter {

    private final Configuration conf;
    private final MessageType schema;
    private ParquetWriter<Group> writer;

    public ParquetFileWriterV2(MessageType schema, String filePath, String fileName,
            String fileSuffix, boolean retainEmptyFile, long blockSize, int blockRow,
            int participant, StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, retainEmptyFile, blockSize, blockRow, participant,
                storageConfig);
        this.schema = schema;
        // The writer is handed this Configuration, so it is the source of the filesystem settings.
        this.conf = storageConfig.getFsConf();
    }

    public static class Builder extends AbstractRollingFileWriterV2.Builder {
        private MessageType schema;

        public Builder() {
            // Only a default, because FileWriterManager calls fileSuffix afterwards and its value
            // replaces this one.
            this.fileSuffix = DataFormat.PAR.getFileSuffixes().get(0);
        }

        /**
         * schemaName becomes the message name, which is the table name when called from
         * FileWriterManager, and the field order must match the row arrays.
         */
        public Builder columnTypeMap(String schemaName, Map<String, DataType> colTypeMap) {
            Types.MessageTypeBuilder mtb = Types.buildMessage();
            colTypeMap.forEach((columnName, columnType) -> {
                mtb.addField(getMappedPrimitiveType(columnName, columnType));
            });
            this.schema = mtb.named(schemaName);
            return this;
        }

        /**
         * Only int and integer are widened when unsigned, so "TINYINT UNSIGNED" becomes "tinyint"
         * and stays INT32, while "INT UNSIGNED" becomes "bigint" and maps to INT64.
         */
        static Type getMappedPrimitiveType(String columnName, DataType columnType) {
            String dataType = columnType.getDataTypeName();
            dataType = dataType.trim().toLowerCase(Locale.ROOT);
            int index = dataType.indexOf("unsigned");
            // Text from "unsigned" on is dropped. Unsigned int maps to INT64, so values
            // above Integer.MAX_VALUE still fit.
            dataType = index > -1 ? dataType.substring(0, index).trim() : dataType;
            if (index > -1 && ("int".equals(dataType) || "integer".equals(dataType))) {
                dataType = "bigint";
            }
            switch (dataType) {
                case "bool":
                case "boolean":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.BOOLEAN).named(columnName);
                case "int":
                case "integer":
                case "tinyint":
                case "smallint":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.INT32).named(columnName);
                case "bigint":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.INT64).named(columnName);
                case "float":
                case "double":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.DOUBLE).named(columnName);
                default:
                    // Every other type, including decimals, dates and blobs, is stored as a UTF-8
                    // string, unlike the ORC writer, which has decimal and binary types.
                    return Types.optional(PrimitiveType.PrimitiveTypeName.BINARY)
                            .as(LogicalTypeAnnotation.stringType())
                            .named(columnName);
            }
        }

        @Override
        protected ParquetFileWriterV2 construct() throws Exception {
            return new ParquetFileWriterV2(schema, filePath, fileName, fileSuffix, retainEmptyFile,
                    blockSize, blockRow, participant, storageConfig);
        }
    }

    @Override
    protected long writeInternal(Object line) throws Exception {
        if (writer == null) {
            writer = createParquetWriter();
        }
        long byteSize = 0;
        // A new group is built per row, tied to the message schema.
        SimpleGroup group = new SimpleGroup(schema);
        String[] row = (String[]) line;
        // 遍历每一列，写一行数据
        for (int i = 0; i < schema.getFieldCount(); i++) {
            String value = row[i];
            // A null leaves the optional field unset, so it reads back as null and adds nothing to
            // the byte count.
            if (value != null) {
                addValues(group, i, value);
                byteSize += value.getBytes().length;
            }
        }
        // The Parquet writer buffers rows into row groups, so the data is not guaranteed to be on
        // disk until the writer is closed.
        writer.write(group);
        return byteSize;
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        if (writer != null) {
            // Closing the Parquet writer writes out the buffered rows and the file footer.
            writer.close();
            writer = null;
            closed = true;
        }
        super.close();
    }

    @Override
    protected void rollover() throws Exception {
        // Assumes a write has opened the writer since the last rollover.
        writer.close();
        writer = null;
        super.rollover();
    }

    @Override
    protected void createEmptyInternal() throws Exception {
        // The writer stays open, and close() later completes the file with its footer but no rows.
        writer = createParquetWriter();
    }

    private void addValues(Group group, int colIdx, String value) {
        Type type = schema.getFields().get(colIdx);
        // Parse failures propagate: "3000000000" in an INT32 column throws NumberFormatException
        // because it exceeds the int range, which is why unsigned int columns are widened to
        // INT64.
        switch (type.asPrimitiveType().getPrimitiveTypeName()) {
            case INT32:
                group.add(colIdx, Integer.parseInt(value));
                break;
            case INT64:
                group.add(colIdx, Long.parseLong(value));
                break;
            case BOOLEAN:
                // Only "1" or a case-insensitive "true" give true; any other text gives false.
                group.add(colIdx, "1".equals(value) || Boolean.parseBoolean(value));
                break;
            case DOUBLE:
                group.add(colIdx, Double.parseDouble(value));
                break;
            case BINARY:
            default:
                // The String is stored as UTF-8 binary, matching the stringType annotation in the
                // schema.
                group.add(colIdx, value);
        }
    }

    private ParquetWriter<Group> createParquetWriter() throws Exception {
        Path p = getFsPath();
        // Makes sure the path exists; OVERWRITE mode below then replaces it.
        if (!fs.exists(p)) {
            fs.create(p).close();
        }
        // Uses the Parquet 2.0 writer format with dictionary encoding on, and with bloom filters
        // and page checksums off.
        return ExampleParquetWriter.builder(p)
                .withType(schema)
                .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
                .withWriterVersion(ParquetProperties.WriterVersion.PARQUET_2_0)
                .withBloomFilterEnabled(false)
                .withConf(conf)
                .withCompressionCodec(getCompressionCodecName())
                .withDictionaryEncoding(true)
                .withPageWriteChecksumEnabled(false)
                .build();
    }

    private CompressionCodecName getCompressionCodecName() {
        // GZIP and ZLIB both map to Parquet's GZIP codec, SNAPPY maps to SNAPPY, and any other
        // algorithm falls to ZSTD.
        switch (storageConfig.getCompressor().getCompressAlgo()) {
            case GZIP:
            case ZLIB:
                return CompressionCodecName.GZIP;
            case SNAPPY:
                return CompressionCodecName.SNAPPY;
            default:
                return CompressionCodecName.ZSTD;
        }
    }
}
