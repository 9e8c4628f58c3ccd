/*
 * Writes rows of string values into ORC files. Each value is converted to its column's ORC type
 * and placed in a vectorized row batch, and the batch is passed to the ORC writer when it is full,
 * on rollover and on close. The Builder turns the column-name-to-type map into a struct schema in
 * the map's iteration order, and each row array must list its values in that same order. The ORC
 * writer and the batch are created lazily on the first write and dropped on rollover, so the next
 * write starts a new file. Compression is done by ORC itself, with the codec taken from the
 * storage compressor.
 */
package com.veldevel.tools.loaddump.dumper.writer;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;

import java.io.Flushable;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DecimalColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.CompressionKind;
import org.apache.orc.OrcConf;
import org.apache.orc.OrcFile;
import org.apache.orc.TypeDescription;
import org.apache.orc.Writer;

/**
 * Apache ORC 文件转储器
 *
 */
@Slf4j
public class OrcFileWriterV2 extends AbstractFsWriter implements Flushable {

    private Writer orcWriter;
    private final Configuration conf;
    private final TypeDescription schema;
    /**
     * Null until the first write; after each flush it is reset, not replaced.
     */
    private VectorizedRowBatch batch;

    public OrcFileWriterV2(String filePath, String fileName, String fileSuffix,
            boolean retainEmptyFile, long blockSize, int blockRow, int participant,
            Configuration conf, TypeDescription schema, StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, retainEmptyFile, blockSize, blockRow, participant,
                storageConfig);
        this.conf = conf;
        this.schema = schema;
    }

    public static class Builder extends AbstractRollingFileWriterV2.Builder {
        private Map<String, DataType> columnTypeMap;

        {
            // Only a default, because FileWriterManager calls fileSuffix afterwards and its value
            // replaces this one.
            this.fileSuffix = DataFormat.ORC.getFileSuffixes().get(0);
        }

        public Builder columnTypeMap(Map<String, DataType> columnTypeMap) {
            this.columnTypeMap = columnTypeMap;
            return this;
        }

        @Override
        protected OrcFileWriterV2 construct() throws Exception {
            TypeDescription schema = TypeDescription.createStruct();
            // Field positions follow the map's iteration order, and writeInternal reads row values
            // by those positions.
            columnTypeMap.forEach(
                    (columnName, columnType) -> schema.addField(columnName, assembleTypeDescription(columnType)));
            Configuration conf = storageConfig.getFsConf();
            // These settings are applied to the Configuration object that storageConfig returns,
            // and that object is passed to the writer.
            conf.setDouble(OrcConf.MEMORY_POOL.getAttribute(), 0.5);
            conf.set(OrcConf.COMPRESSION_STRATEGY.getAttribute(),
                    OrcFile.CompressionStrategy.COMPRESSION.name());
            conf.setInt(OrcConf.ROW_BATCH_SIZE.getAttribute(), 2048);
            conf.set(OrcConf.DICTIONARY_IMPL.getAttribute(), "hash");
            conf.set(OrcConf.ROWS_BETWEEN_CHECKS.getAttribute(),
                    String.valueOf(1000));
            return new OrcFileWriterV2(filePath, fileName, fileSuffix, retainEmptyFile, blockSize,
                    blockRow, participant, conf, schema, storageConfig);
        }

        /**
         * The name is trimmed and lower-cased, and any text from "unsigned" on is dropped; for
         * example, "INT UNSIGNED" becomes "int" and maps to LONG. Only exact names match, so
         * "varchar(20)" or "decimal(10,2)" fall to the string default.
         */
        static TypeDescription assembleTypeDescription(DataType dataTypeObj) {
            String dataType = dataTypeObj.getDataTypeName();
            dataType = dataType.trim().toLowerCase(Locale.ROOT);
            int index = dataType.indexOf("unsigned");
            dataType = index > -1 ? dataType.substring(0, index).trim() : dataType;
            switch (dataType) {
                case "bool":
                case "boolean":
                    return TypeDescription.createBoolean();
                case "int":
                case "integer":
                case "tinyint":
                case "smallint":
                case "bigint":
                    return TypeDescription.createLong();
                case "float":
                case "double":
                    return TypeDescription.createDouble();
                case "number":
                case "numeric":
                case "real":
                case "decimal":
                case "bigdecimal":
                case "binary_float":
                case "binary_double":
                    // Uses ORC's default decimal precision and scale. The floating names "real",
                    // "binary_float" and "binary_double" land here as decimals, not doubles.
                    return TypeDescription.createDecimal();
                case "bit":
                case "raw":
                case "longraw":
                case "binary":
                case "varbinary":
                case "longvarbinary":
                case "tinyblob":
                case "blob":
                case "mediumblob":
                case "clob":
                case "nclob":
                case "longblob":
                    // Character LOBs (clob, nclob) are stored as bytes here, not as strings.
                    return TypeDescription.createBinary();
                default:
                    return TypeDescription.createString();
            }
        }
    }

    @Override
    protected long writeInternal(Object line) throws Exception {
        if (orcWriter == null) {
            orcWriter = createOrcWriterV2();
        }
        if (batch == null) {
            batch = orcWriter.getSchema().createRowBatchV2();
        }
        // The row must be a String[] with at least as many entries as the schema has columns.
        String[] rowValues = ((String[]) line);
        // The row slot is reserved before its columns are filled, and the batch counts it even if
        // a conversion below throws.
        int rowIdx = batch.size++;
        long byteSize = 0;
        for (int i = 0; i < schema.getChildren().size(); i++) {
            String value = rowValues[i];
            ColumnVector vec = batch.cols[i];
            if (value == null) {
                // ORC reads isNull only when noNulls is false, so both fields must be set.
                vec.isNull[rowIdx] = true;
                vec.noNulls = false;
            } else {
                addValues(vec, rowIdx, i, value);
                // Nulls add nothing, and text is counted in default-charset bytes, so the total is
                // an estimate of the raw row size.
                byteSize += value.getBytes().length;
            }
        }
        // Flushing at capacity keeps rowIdx inside the vectors. Rows of a partly filled batch wait
        // for rollover or close.
        if (batch.size == batch.getMaxSize()) {
            flush();
        }
        return byteSize;
    }

    @Override
    protected void createEmptyInternal() throws Exception {
        // Opening and closing a writer produces a valid ORC file with the schema and no rows,
        // rather than a zero-byte file.
        orcWriter = createOrcWriterV2();
        orcWriter.close();
        orcWriter = null;
    }

    @Override
    public void flush() throws IOException {
        // Expects the batch to exist; close() guards this, while rollover relies on a prior write.
        if (batch.size == 0) {
            return;
        }
        orcWriter.addRowBatch(batch);
        batch.reset();
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        if (batch != null) {
            // The pending batch must reach the writer before the writer is closed, or those rows
            // are lost.
            flush();
            batch = null;
        }
        if (orcWriter != null) {
            orcWriter.close();
            orcWriter = null;
        }
        super.close();
        closed = true;
    }

    @Override
    protected void rollover() throws Exception {
        // Both the writer and the batch are dropped so that the next write builds them again for
        // the next file.
        flush();
        orcWriter.close();
        orcWriter = null;
        batch = null;
        super.rollover();
    }

    private void addValues(ColumnVector vec, int rowIdx, int colIdx, String value)
            throws Exception {
        // The column type is looked up by position, matching the index used for batch.cols.
        TypeDescription type = this.schema.getChildren().get(colIdx);
        switch (type.getCategory()) {
            case LONG:
                ((LongColumnVector) vec).vector[rowIdx] = Long.parseLong(value);
                break;
            case DOUBLE:
                ((DoubleColumnVector) vec).vector[rowIdx] = Double.parseDouble(value);
                break;
            case DECIMAL:
                ((DecimalColumnVector) vec).set(rowIdx, HiveDecimal.create(value));
                break;
            case BOOLEAN:
                ((LongColumnVector) vec).vector[rowIdx] = "1".equals(value) || Boolean.parseBoolean(value) ? 1 : 0;
                break;
            default:
                BytesColumnVector v = (BytesColumnVector) vec;
                // String and binary columns take the UTF-8 bytes of the text.
                byte[] setVal = getBytes(value, "UTF-8");
                v.setVal(rowIdx, setVal);
        }
    }

    private Writer createOrcWriterV2() throws Exception {
        Path p = getFsPath();
        // Makes sure the path exists; overwrite(true) below then lets ORC replace it.
        if (!fs.exists(p)) {
            fs.create(p).close();
        }
        // Uses 256 KiB compression buffers, 16 MiB stripes, a 128 MiB filesystem block size and
        // file version 0.12.
        OrcFile.WriterOptions opts = OrcFile.writerOptions(conf)
                .fileSystem(fs)
                .setSchema(schema)
                .overwrite(true)
                .bufferSize(256 * 1024)
                .stripeSize(16 * 1024 * 1024)
                .blockSize(128 * 1024 * 1024)
                .encodingStrategy(OrcFile.EncodingStrategy.COMPRESSION)
                .compress(getCompressionKind())
                .version(OrcFile.Version.V_0_12);
        return OrcFile.createWriter(p, opts);
    }

    private CompressionKind getCompressionKind() {
        // GZIP and ZLIB both map to ORC's ZLIB codec, SNAPPY maps to SNAPPY, and any other
        // algorithm falls to ZSTD.
        switch (storageConfig.getCompressor().getCompressAlgo()) {
            case GZIP:
            case ZLIB:
                return CompressionKind.ZLIB;
            case SNAPPY:
                return CompressionKind.SNAPPY;
            default:
                return CompressionKind.ZSTD;
        }
    }
}
