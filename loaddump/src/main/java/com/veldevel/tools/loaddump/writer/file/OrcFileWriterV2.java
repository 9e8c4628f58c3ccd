/*
 * Writes string rows into ORC files column by column, rolling to a new file when asked. The
 * Builder turns a column-name-to-type map into an ORC struct schema and opens the first writer
 * through createOrcWriterV2. The constructor then derives one parser per column from that schema.
 * write parses each value into a shared VectorizedRowBatch and hands the batch to the ORC writer
 * whenever it fills, and attemptCloseResource pushes any remaining rows before closing. The first
 * current() call reuses the writer opened by the Builder; each later call opens a fresh file and
 * batch.
 */
package com.veldevel.tools.loaddump.writer.file;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.io.Flushable;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcFileWriterV2 extends AbstractRollingFileWriter implements Flushable {
    private static final Logger log = LoggerFactory.getLogger(OrcFileWriterV2.class);
    /**
     * Starts true and is flipped once by the first current() call, so that call keeps the initial
     * file instead of opening a new one.
     */
    private final AtomicBoolean state;
    private Writer orcWriter;
    private final Configuration conf;
    private final TypeDescription schema;
    /**
     * Rows collect here until the batch reaches its maximum size or the writer is closed;
     * current() replaces it whenever it opens a new file.
     */
    private VectorizedRowBatch batch;
    /**
     * Indexed by column position, matching batch.cols and the position of each value in a row.
     */
    private ColumnValueSetter[] columnValueSetters;

    public OrcFileWriterV2(int groupNo, String filePath, String fileName, String fileSuffix, Configuration conf, Writer orcWriter, TypeDescription schema, String initFile) {
        super(groupNo, filePath, fileName, fileSuffix);
        this.conf = conf;
        this.orcWriter = orcWriter;
        this.activeFile = initFile;
        this.schema = schema;
        initColumnValueSetters(schema);
        batch = orcWriter.getSchema().createRowBatchV2();
        state = new AtomicBoolean(true);
    }

    @Override
    public long write(Object row) throws Exception {
        String[] rowValues = (String[]) row;
        // Claims the next row slot by post-incrementing the batch size, so values go to the index
        // the size had before the call; with size 5, this row fills slot 5 and the size becomes 6.
        int rowIdx = batch.size++;
        long byteSize = 0;
        for (int i = 0; i < columnValueSetters.length; i++) {
            String value = rowValues[i];
            ColumnVector vec = batch.cols[i];
            // Null values are marked in the vector instead of parsed, and clearing noNulls tells
            // ORC to consult isNull for this column.
            if (value == null) {
                vec.isNull[rowIdx] = true;
                vec.noNulls = false;
            } else {
                columnValueSetters[i].setValue(batch.cols[i], rowIdx, rowValues[i]);
                // The count is the string's character length, not its encoded byte size, and null
                // columns add nothing.
                byteSize += value.length();
            }
        }
        // Writing out a full batch here keeps the next write from indexing past the end of the
        // vector arrays.
        if (batch.size == batch.getMaxSize()) {
            flush();
        }
        return byteSize;
    }

    @Override
    public void attemptCloseResource() {
        if (closed) {
            return;
        }
        if (orcWriter != null) {
            try {
                // Rows still in the batch are written before closing; a failed flush is only
                // logged, and the close in the finally block still runs.
                flush();
            } catch (IOException e) {
                log.warn("Flush failed. Warn: {}", ExceptionUtils.getRootCauseMessage(e));
            } finally {
                try {
                    orcWriter.close();
                    closed = true;
                } catch (Exception e) {
                    log.error("Close failed. Error: ", e);
                }
                // Cleared whether or not close succeeded, so later calls skip the writer; closed
                // stays false if close threw.
                orcWriter = null;
            }
        }
    }

    @Override
    public AbstractRollingFileWriter current() throws Exception {
        return current(268435456);
    }

    @Override
    public AbstractRollingFileWriter current(int bufferSize) throws Exception {
        // Only the first call wins this swap and keeps the file opened by the Builder; every later
        // call starts a new file.
        if (state.compareAndSet(true, false)) {
            return this;
        }
        // createNewFile supplies the next file's path, and a new writer and an empty batch replace
        // the current ones, so rows left in the old batch are not carried over.
        String activeFilePath = createNewFile();
        closed = false;
        activeFile = activeFilePath;
        Configuration conf = this.conf;
        TypeDescription schema = this.schema;
        orcWriter = createOrcWriterV2(schema, conf, new Path(activeFilePath));
        batch = orcWriter.getSchema().createRowBatchV2();
        return this;
    }

    @Override
    public void flush() throws IOException {
        // Needs an open writer, so it fails while orcWriter is null after attemptCloseResource,
        // until current() opens a new one. Resetting the batch returns its size to zero for reuse.
        orcWriter.addRowBatch(batch);
        batch.reset();
    }

    private void initColumnValueSetters(TypeDescription schema) {
        int colNum = schema.getChildren().size();
        this.columnValueSetters = new ColumnValueSetter[colNum];
        for (int i = 0; i < colNum; i++) {
            TypeDescription type = schema.getChildren().get(i);
            // Each setter parses the text for its column's category; a value that fails to parse,
            // such as "abc" in a LONG column, throws out of write.
            switch (type.getCategory()) {
                case LONG:
                    columnValueSetters[i] = (vec, rowIdx, value) -> ((LongColumnVector) vec).vector[rowIdx] = Long.parseLong(value);
                    break;
                case DOUBLE:
                    columnValueSetters[i] = (vec, rowIdx, value) -> ((DoubleColumnVector) vec).vector[rowIdx] = Double.parseDouble(value);
                    break;
                case DECIMAL:
                    columnValueSetters[i] = (vec, rowIdx, value) -> ((DecimalColumnVector) vec).set(rowIdx, HiveDecimal.create(value));
                    break;
                case BOOLEAN:
                    // "1" and "true" (any case) map to 1. Anything else maps to 0. For
                    // example, "0" becomes 0.
                    columnValueSetters[i] = (vec, rowIdx, value) -> ((LongColumnVector) vec).vector[rowIdx] = "1".equals(value) || Boolean.parseBoolean(value) ? 1 : 0;
                    break;
                // STRING and BINARY columns, the only other categories the Builder creates, both
                // land in a BytesColumnVector as the value's UTF-8 bytes.
                default:
                    columnValueSetters[i] = (vec, rowIdx, value) -> ((BytesColumnVector) vec).setVal(rowIdx, getBytes(value, "UTF-8"));
                    break;
            }
        }
    }

    public static class Builder {
        private String initFile;
        private int groupNo;
        private String filePath;
        private String fileName;
        private String fileSuffix = DataFormat.ORC.getDefaultFileSuffix();
        private Configuration conf = new Configuration();
        /**
         * Its iteration order fixes the column order in the schema, and that order must match the
         * value order in each row. A map with a defined order, such as LinkedHashMap, keeps the
         * two aligned.
         */
        private Map<String, Object> columnTypeMap;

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

        public Builder withColumnTypeMap(Map<String, Object> columnTypeMap) {
            this.columnTypeMap = columnTypeMap;
            return this;
        }

        /**
         * Trims and lower-cases the type name, drops "unsigned" with everything after it, then
         * matches exactly: "INT UNSIGNED" becomes "int" and maps to LONG. Unlisted names,
         * including ones with a length or precision such as "varchar(20)" or "decimal(10,2)", fall
         * through to STRING.
         */
        static TypeDescription assembleTypeDescription(Object dataTypeObj) {
            String dataType = dataTypeObj.toString();
            dataType = dataType.trim().toLowerCase(Locale.ROOT);
            int index = dataType.indexOf("unsigned");
            dataType = (index > -1) ? dataType.substring(0, index).trim() : dataType;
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
                    return TypeDescription.createBinary();
                default:
                    return TypeDescription.createString();
            }
        }

        public OrcFileWriterV2 build() throws Exception {
            TypeDescription schema = TypeDescription.createStruct();
            columnTypeMap.forEach((columnName, columnType)
                    -> schema.addField(columnName, assembleTypeDescription(columnType)));

            // The first file is opened at initFile right away, and the first current() call reuses
            // it.
            Writer writer = createOrcWriterV2(schema, conf, new Path(initFile));
            return new OrcFileWriterV2(groupNo, filePath, fileName, fileSuffix, conf, writer, schema, initFile);
        }
    }

    interface ColumnValueSetter {
        void setValue(ColumnVector vector, int rowIdx, String value) throws Exception;
    }

    /**
     * Sets ORC options on the given Configuration itself, so they persist in the conf that the
     * instance keeps and reuses when rolling to a new file. overwrite(true) replaces any file
     * already at the path.
     */
    static Writer createOrcWriterV2(TypeDescription schema, org.apache.hadoop.conf.Configuration conf, Path path) throws Exception {
        conf.setDouble(OrcConf.MEMORY_POOL.getAttribute(), 0.5); // orc can use 50% of the heap
        conf.set(OrcConf.COMPRESSION_STRATEGY.getAttribute(), OrcFile.CompressionStrategy.COMPRESSION.name());
        conf.setInt(OrcConf.ROW_BATCH_SIZE.getAttribute(), 2048);
        conf.set(OrcConf.DICTIONARY_IMPL.getAttribute(), "hash");
        // The buffer is 256 KiB, stripes 64 MiB and blocks 512 MiB, with ZSTD compression and the
        // 0.12 file format.
        return OrcFile.createWriter(path, OrcFile.writerOptions(conf)
                .setSchema(schema)
                .overwrite(true)
                // 单位都是byte
                .bufferSize(262144)
                .stripeSize(67108864L)
                .blockSize(536870912L)
                .encodingStrategy(OrcFile.EncodingStrategy.SPEED)
                .compress(CompressionKind.ZSTD)
                .version(OrcFile.Version.V_0_12)
        );
    }
}
