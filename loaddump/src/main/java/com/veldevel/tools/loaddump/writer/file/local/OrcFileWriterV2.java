/*
 * Writes String[] rows into ORC files through a vectorized row batch. The Builder turns a
 * column-name-to-type map into a struct schema, and the constructor picks one value setter per
 * column from that schema. writeInternal opens the ORC writer and batch lazily on the current file
 * path and fills one batch slot per row. It hands the batch to the writer when the batch is full.
 * Rollover and close flush the rows left in the batch before closing the writer, and the first row
 * after a rollover opens a new writer.
 */
package com.veldevel.tools.loaddump.writer.file.local;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;

import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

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

/**
 * ORC 文件写入器;
 * <br/>
 */
public class OrcFileWriterV2 extends AbstractRollingFileWriterV2 implements Flushable {
    private static final Logger log = LoggerFactory.getLogger(OrcFileWriterV2.class);

    private Writer orcWriter;

    private final Configuration conf;

    private final TypeDescription schema;

    private VectorizedRowBatch batch;

    /**
     * Holds one parser per top-level schema column, indexed like the row arrays.
     */
    private ColumnValueSetter[] columnValueSetters;

    public OrcFileWriterV2(String filePath,
            String fileName,
            String fileSuffix,
            long blockSize,
            int blockRow,
            int participant,
            Configuration conf,
            TypeDescription schema) {
        super(filePath, fileName, fileSuffix, blockSize, blockRow, participant);
        this.conf = conf;
        this.schema = schema;
        initColumnValueSetters(schema);
    }

    /**
     * 写入 line
     *
     * @param line 写入的对象
     *
     * @return 表示已成功写入的字节数
     */
    @Override
    protected long writeInternal(Object line) throws Exception {
        if (orcWriter == null) {
            initWriter();
        }
        // Values must follow schema column order. A row shorter than the schema throws
        // ArrayIndexOutOfBoundsException, and extra entries are ignored.
        String[] rowValues = (String[]) line;
        // 申请一个 row
        int rowIdx = batch.size++;
        long byteSize = 0;
        // 列内循环
        for (int i = 0; i < columnValueSetters.length; i++) {
            String value = rowValues[i];
            ColumnVector vec = batch.cols[i];
            // A null value marks the slot as null and clears noNulls so ORC reads the null flags.
            // It adds nothing to byteSize.
            if (value == null) {
                vec.isNull[rowIdx] = true;
                vec.noNulls = false;
            } else {
                // Parse failures, such as Long.parseLong on "x", throw out of writeInternal.
                columnValueSetters[i].setValue(batch.cols[i], rowIdx, rowValues[i]);
                // Counts UTF-16 characters rather than encoded bytes, so "abc" adds 3.
                byteSize += value.length();
            }
        }

        // Once every slot is used, the rows go to the ORC writer, which keeps buffered rows
        // bounded by one batch.
        if (batch.size == batch.getMaxSize()) {
            // 缓存满，持久化
            flush();
        }
        return byteSize;
    }

    @Override
    public void flush() throws IOException {
        orcWriter.addRowBatch(batch);
        batch.reset();
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        // Only a live writer is flushed and closed, because a writer that never saw a row has
        // nothing to flush. Closing it writes the file footer.
        if (orcWriter != null) {
            this.flush();
            batch = null;
            orcWriter.close();
            orcWriter = null;
        }
        closed = true;
    }

    private void initWriter() throws Exception {
        orcWriter = createOrcWriterV2();
        // The batch is shaped from the writer's schema, so its column vectors line up with
        // columnValueSetters.
        batch = orcWriter.getSchema().createRowBatchV2();
    }


    @Override
    protected void rollover() throws Exception {
        // The old writer stays bound to the path it was opened on, so pending rows still land in
        // the old file after the base rolls. Nulling the writer and batch makes the next row open
        // a new file.
        super.rollover();
        // 封存旧的写入组件
        flush();
        orcWriter.close();
        orcWriter = null;
        batch = null;
    }

    private void initColumnValueSetters(TypeDescription schema) {
        // Only the top-level struct children are read, and the Builder produces no nested types.
        int colNum = schema.getChildren().size();
        columnValueSetters = new ColumnValueSetter[colNum];
        for (int i = 0; i < colNum; i++) {
            TypeDescription type = schema.getChildren().get(i);
            switch (type.getCategory()) {
                case LONG:
                    columnValueSetters[i] =
                            (vec, rowIdx, value) -> ((LongColumnVector) vec).vector[rowIdx] =
                                    Long.parseLong(value);
                    break;
                case DOUBLE:
                    columnValueSetters[i] =
                            (vec, rowIdx, value) -> ((DoubleColumnVector) vec).vector[rowIdx] =
                                    Double.parseDouble(value);
                    break;
                case DECIMAL:
                    columnValueSetters[i] =
                            (vec, rowIdx, value) -> ((DecimalColumnVector) vec).set(rowIdx, HiveDecimal.create(value));
                    break;
                case BOOLEAN:
                    // The value is stored in a long vector. "1" or "true" in any case gives 1, and
                    // anything else, such as "yes" or "0", gives 0.
                    columnValueSetters[i] =
                            (vec, rowIdx, value) -> ((LongColumnVector) vec).vector[rowIdx] =
                                    "1".equals(value) || Boolean.parseBoolean(value) ? 1 : 0;
                    break;
                default:
                    // STRING and BINARY, the other types assembleTypeDescription yields, both
                    // store the text through getBytes with the UTF-8 charset name.
                    columnValueSetters[i] =
                            (vec, rowIdx, value) -> ((BytesColumnVector) vec)
                                    .setVal(rowIdx, getBytes(value,
                                            StandardCharsets.UTF_8.name()));
            }

        }
    }


    public static class Builder extends AbstractRollingFileWriterV2.Builder {

        private Configuration conf;

        private Map<String, Object> columnTypeMap;

        /**
         * Defaults to the ORC format suffix and a local-filesystem Configuration. conf() replaces
         * that Configuration as a whole, dropping both filesystem settings.
         */
        public Builder() {
            this.fileSuffix = DataFormat.ORC.getDefaultFileSuffix();

            // 设置一些默认参数
            conf = new Configuration();
            conf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
            conf.set("fs.defaultFS", "file:///");
        }

        public Builder conf(Configuration conf) {
            this.conf = conf;
            return this;
        }

        /**
         * 设置列类型映射
         *
         * @param columnTypeMap key:字段名，value:字段类型
         */
        public Builder columnTypeMap(Map<String, Object> columnTypeMap) {
            this.columnTypeMap = columnTypeMap;
            return this;
        }

        static TypeDescription assembleTypeDescription(Object dataTypeObj) {
            String dataType = dataTypeObj.toString();
            // Normalises case and spacing and drops everything from "unsigned" onward, so "INT
            // UNSIGNED" becomes "int" and maps to long.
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
                // Names that carry a length or precision fall through to here, so "decimal(10,2)"
                // or "varchar(20)" becomes a string column.
                default:
                    return TypeDescription.createString();
            }

        }

        public OrcFileWriterV2 build() {
            TypeDescription schema = TypeDescription.createStruct();
            // 构造 schema
            columnTypeMap.forEach((columnName, columnType) -> schema.addField(columnName,
                    assembleTypeDescription(columnType)));
            return new OrcFileWriterV2(filePath, fileName, fileSuffix, blockSize, blockRow, participant, conf, schema);
        }
    }

    interface ColumnValueSetter {
        void setValue(ColumnVector vec, int rowIdx, String value) throws Exception;
    }

    Writer createOrcWriterV2() throws Exception {
        // Touching first makes the path exist, and overwrite(true) then replaces that empty file.
        if (!FileUtils.exists(currentFilePath)) {
            FileUtils.touch(new File(currentFilePath));
        }
        // These settings are written into the Configuration the Builder supplied, which may be the
        // caller's own, each time a file opens. The memory pool setting lets ORC writers take half
        // the heap.
        conf.setDouble(OrcConf.MEMORY_POOL.getAttribute(), 0.5d);
        // 压缩策略
        conf.set(OrcConf.COMPRESSION_STRATEGY.getAttribute(), OrcFile.CompressionStrategy.COMPRESSION.name());
        // 每批次向量化行数
        conf.setInt(OrcConf.ROW_BATCH_SIZE.getAttribute(), 2048);
        conf.set(OrcConf.DICTIONARY_IMPL.getAttribute(), "hash");
        // 内存溢出检查项
        conf.set(OrcConf.ROWS_BETWEEN_CHECKS.getAttribute(), String.valueOf(1000));

        return OrcFile.createWriter(new Path(currentFilePath),
                OrcFile.writerOptions(conf)
                        .setSchema(schema)
                        .overwrite(true)
                        // 设置缓冲区大小
                        .bufferSize(262144)
                        // 默认 64M
                        .stripeSize(67108864L)
                        // 设置默认块大小 512M
                        .blockSize(536870912L)
                        // 压缩策略优化压缩率
                        .encodingStrategy(OrcFile.EncodingStrategy.COMPRESSION)
                        .compress(CompressionKind.ZSTD)
                        .version(OrcFile.Version.V_0_12));
    }
}
