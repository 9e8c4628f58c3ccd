/*
 * Writes String[] rows into Parquet files as example Group records. The Builder turns a
 * column-name-to-type map into a message schema of optional primitive fields, and the constructor
 * picks one value setter per field from that schema. writeInternal opens the Parquet writer lazily
 * on the current file path and writes one record per row. Rollover closes the old writer so its
 * file is finished, and the next row opens a new one.
 */
package com.veldevel.tools.loaddump.writer.file.local;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;

import java.io.File;
import java.util.Locale;
import java.util.Map;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PAR 文件写入器
 */
public class ParquetFileWriterV2 extends AbstractRollingFileWriterV2 {

    private static final Logger log = LoggerFactory.getLogger(ParquetFileWriterV2.class);

    private final Configuration conf;

    private final MessageType schema;

    /**
     * Stays null until the first row after construction or a rollover.
     */
    private ParquetWriter<Group> writer;

    private ColumnValueSetter[] columnValueSetters;

    public ParquetFileWriterV2(Configuration conf,
            MessageType schema,
            String filePath,
            String fileName,
            String fileSuffix,
            long blockSize,
            int blockRow,
            int participant) {
        super(filePath, fileName, fileSuffix, blockSize, blockRow, participant);
        this.schema = schema;
        this.conf = conf;
        this.initColumnValueSetters(schema);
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
        if (writer == null) {
            writer = createParquetWriter();
        }
        long byteSize = 0;
        // Creates a new record for each row, so fields left unset in one row never carry over from
        // another.
        SimpleGroup group = new SimpleGroup(schema);
        String[] row = (String[]) line;
        for (int i = 0; i < columnValueSetters.length; i++) {
            String value = row[i];
            // Null values are skipped, which leaves the optional field absent and adds nothing to
            // byteSize. Other values add their character count, so "42" adds 2.
            if (value != null) {
                this.columnValueSetters[i].setValue(group, i, value);
                byteSize += value.length();
            }
        }
        // The writer buffers records in memory and writes them to disk as row groups, so a file is
        // complete only after close.
        this.writer.write(group);
        return byteSize;
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        // closed becomes true only once a live writer is closed, so calling close before any row
        // leaves the flag false.
        if (writer != null) {
            this.writer.close();
            this.writer = null;
            closed = true;
        }
    }

    @Override
    protected void rollover() throws Exception {
        super.rollover();
        // 封存旧的写入组件
        this.writer.close();
        this.writer = null;
    }


    private void initColumnValueSetters(MessageType schema) {
        int colNum = schema.getFields().size();
        this.columnValueSetters = new ColumnValueSetter[colNum];
        for (int i = 0; i < colNum; i++) {
            Type type = schema.getFields().get(i);
            // The Builder makes only primitive fields, and each setter's index equals the field's
            // position in the row.
            switch (type.asPrimitiveType().getPrimitiveTypeName()) {
                case INT32:
                    // A value that is not numeric or lies outside the int range throws
                    // NumberFormatException out of writeInternal.
                    columnValueSetters[i] = (group, offset, value) -> group.add(offset, Integer.parseInt(value));
                    break;
                case INT64:
                    columnValueSetters[i] = (group, offset, value) -> group.add(offset, Long.parseLong(value));
                    break;
                case BOOLEAN:
                    // "1" and "true", ignoring case, are stored as true; any other text as false.
                    columnValueSetters[i] = (group, offset, value) -> group.add(offset, "1".equals(value) || Boolean.parseBoolean(value));
                    break;
                case DOUBLE:
                    columnValueSetters[i] = (group, offset, value) -> group.add(offset, Double.parseDouble(value));
                    break;
                default:
                    // BINARY string fields take the text as it is through Group.add(int, String).
                    columnValueSetters[i] = Group::add;
            }
        }
    }


    public static class Builder extends AbstractRollingFileWriterV2.Builder {

        /**
         * Stays null unless columnTypeMap is called, and build needs it.
         */
        private MessageType schema;

        private Configuration conf;

        public Builder() {
            // Defaults to the Parquet format suffix and a local-filesystem Configuration. conf()
            // replaces the Configuration whole, dropping both settings.
            this.fileSuffix = DataFormat.PAR.getDefaultFileSuffix();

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
         * @param schemaName 模式名称
         * @param colTypeMap key:字段名，value:字段类型
         */
        public Builder columnTypeMap(String schemaName, Map<String, Object> colTypeMap) {
            Types.MessageTypeBuilder mtb = Types.buildMessage();
            // Fields are added in the map's iteration order, and the row arrays must follow it; a
            // LinkedHashMap keeps the declared order.
            colTypeMap.forEach((columnName, columnType) -> {
                Types.GroupBuilder<MessageType> builder =
                        mtb.addField(getMappedPrimitiveType(columnName, columnType));
            });
            this.schema = mtb.named(schemaName);
            return this;
        }

        static Type getMappedPrimitiveType(String columnName, Object columnType) {
            String dataType = columnType.toString();
            dataType = dataType.trim().toLowerCase(Locale.ROOT);
            int index = dataType.indexOf("unsigned");
            dataType = index > -1 ? dataType.substring(0, index).trim() : dataType;
            // An unsigned 32-bit value can exceed INT32, so "INT UNSIGNED" becomes "bigint" and
            // maps to INT64. "tinyint unsigned" stays INT32, and "bigint unsigned" stays INT64.
            if (index > -1 && ("int".equals(dataType) || "integer".equals(dataType))) {
                dataType = "bigint";
            }
            switch (dataType) {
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
                case "bool":
                case "boolean":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.BOOLEAN).named(columnName);
                // Any other name, including "decimal(10,2)" or "varchar(20)", becomes an optional
                // UTF-8 string field.
                default:
                    // number & byte
                    return Types.optional(PrimitiveType.PrimitiveTypeName.BINARY)
                            .as(LogicalTypeAnnotation.stringType()).named(columnName);
            }
        }

        public ParquetFileWriterV2 build() {
            // columnTypeMap must be called first, because a null schema fails in
            // initColumnValueSetters.
            return new ParquetFileWriterV2(conf, schema, filePath, fileName, fileSuffix, blockSize, blockRow,
                    participant);
        }
    }

    interface ColumnValueSetter {
        void setValue(Group group, int offset, String value) throws Exception;
    }

    ParquetWriter<Group> createParquetWriter() throws Exception {
        // The touched empty file is replaced, because the writer opens in OVERWRITE mode.
        if (!FileUtils.exists(currentFilePath)) {
            FileUtils.touch(new File(currentFilePath));
        }

        return ExampleParquetWriter.builder(new Path(currentFilePath))
                .withType(schema)
                // 写入模式覆盖
                .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
                .withWriterVersion(ParquetProperties.WriterVersion.PARQUET_2_0)
                // 禁用 bloom 过滤
                .withBloomFilterEnabled(false)
                .withConf(conf)
                .withCompressionCodec(CompressionCodecName.ZSTD)
                // 启用字典编码
                .withDictionaryEncoding(true)
                // 关闭页校验和
                .withPageWriteChecksumEnabled(false)
                .build();
    }
}
