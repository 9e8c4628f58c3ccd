/*
 * Writes rows of column text to Parquet files through the Parquet example Group API, turning each
 * String[] row into a Group whose fields are parsed by per-column setters built from the schema.
 * The nested Builder derives that schema from a map of column names to database types, opens the
 * first file, and passes schema, configuration and writer to the constructor. The first current()
 * call keeps that initial file, and each later call opens a new file from the inherited
 * createNewFile() with a fresh writer of the same schema and settings. attemptCloseResource()
 * closes the active writer, so another current() call is needed before more rows can be written.
 */
package com.veldevel.tools.loaddump.writer.file;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.DataFormat;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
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

public class ParquetFileWriterV2 extends AbstractRollingFileWriter {
    private final static Logger log = LoggerFactory.getLogger(ParquetFileWriterV2.class);
    /**
     * Starts true and is flipped once by current(int), so only the first call reuses the file
     * opened by the Builder.
     */
    private final AtomicBoolean state;
    private final Configuration conf;
    private final MessageType schema;
    private ParquetWriter<Group> writer;
    /**
     * Indexed like the schema fields and the row array: setter i parses row[i] into field i.
     */
    private ColumnValueSetter[] columnValueSetters;

    public ParquetFileWriterV2(Configuration conf, MessageType schema, ParquetWriter<Group> writer, String initFile,
            int groupNo, String filePath, String fileName, String fileSuffix) {
        super(groupNo, filePath, fileName, fileSuffix);
        this.writer = writer;
        this.activeFile = initFile;
        this.schema = schema;
        initColumnValueSetters(schema);
        this.conf = conf;
        this.state = new AtomicBoolean(true);
    }

    @Override
    public long write(Object row) throws Exception {
        // Counts characters of the non-null values, not encoded Parquet bytes; for the row {"12",
        // null, "abc"} it returns 5.
        long byteSize = 0;
        final SimpleGroup group = new SimpleGroup(schema);
        for (int i = 0; i < columnValueSetters.length; i++) {
            // The row must be a String[] at least as long as the schema; a shorter array throws
            // ArrayIndexOutOfBoundsException and any other type throws ClassCastException.
            final String value = ((String[]) row)[i];
            if (value == null) {
                // A null value leaves the optional field unset, so Parquet stores it as null.
                continue;
            }
            columnValueSetters[i].setValue(group, i, value);
            byteSize += value.length();
        }
        writer.write(group);
        return byteSize;
    }

    @Override
    public void attemptCloseResource() {
        // closed is inherited state that turns true only after a successful close, so a failed
        // close is logged and a later call retries with the same writer.
        if (closed) {
            return;
        }
        if (writer != null) {
            try {
                writer.close();
                // With writer cleared, write() throws NullPointerException until current() opens a
                // new writer.
                writer = null;
                closed = true;
            } catch (Exception ex) {
                log.error("Close failed. Error: ", ex);
            }
        }
    }

    @Override
    public ParquetFileWriterV2 current() throws Exception {
        // Passes 256 MiB (268435456) as the buffer size.
        return current(256 * 1024 * 1024);
    }

    @Override
    public ParquetFileWriterV2 current(int bufferSize) throws Exception {
        // compareAndSet makes the switch atomic, so even with concurrent calls exactly one caller
        // gets the initial file.
        if (state.compareAndSet(true, false)) {
            // original file -> current file
            return this;
        }
        final String activeFilePath = createNewFile();
        // Reset before the new writer exists so that attemptCloseResource() will close it; the
        // earlier writer reference is overwritten here, so it must already have been closed
        // through attemptCloseResource().
        closed = false;
        activeFile = activeFilePath;
        final MessageType schema = this.schema;
        final Configuration conf = this.conf;
        writer = createParquetWriter(schema, conf, new Path(activeFilePath));
        return this;
    }

    /**
     * Each setter parses the column text into the Java type that matches the field's primitive
     * type. Unparsable numbers throw NumberFormatException during write. Boolean parsing treats
     * "1" and "true" (ignoring case) as true, anything else as false.
     */
    private void initColumnValueSetters(MessageType schema) {
        int colNum = schema.getFields().size();
        columnValueSetters = new ColumnValueSetter[colNum];
        for (int i = 0; i < colNum; i++) {
            final Type type = schema.getFields().get(i);
            // asPrimitiveType() throws for a group field; schemas built by the Builder contain
            // only primitive fields.
            switch (type.asPrimitiveType().getPrimitiveTypeName()) {
                case INT32:
                    columnValueSetters[i] = (group, offset, value) -> group.add(offset, Integer.parseInt(value));
                    break;
                case INT64:
                    columnValueSetters[i] = (group, offset, value) -> group.add(offset, Long.parseLong(value));
                    break;
                case BOOLEAN:
                    columnValueSetters[i] = (group, offset, value) -> group.add(offset, "1".equals(value) || Boolean.parseBoolean(value));
                    break;
                case DOUBLE:
                    columnValueSetters[i] = (group, offset, value) -> group.add(offset, Double.parseDouble(value));
                    break;
                // BINARY and every other primitive type, such as FLOAT or INT96, store the text
                // unparsed through Group.add(int, String).
                case BINARY:
                default:
                    columnValueSetters[i] = Group::add;
                    break;
            }
        }
    }

    public static class Builder {
        private MessageType schema;
        private String initFile;
        private int groupNo;
        private String filePath;
        private String fileName;
        private String fileSuffix = DataFormat.PAR.getDefaultFileSuffix();
        /**
         * The constructor points this default configuration at the local file system.
         */
        private Configuration conf = new Configuration();

        public Builder() {
            conf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
            conf.set("fs.defaultFS", "file:///");
        }
        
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

        /**
         * Replaces the whole configuration, so the local file system settings from the constructor
         * are kept only if the given one sets them too.
         */
        public Builder withConf(Configuration conf) {
            this.conf = conf;
            return this;
        }

        public Builder withColumnTypeMap(String schemaName, Map<String, Object> colTypeMap) {
            // Build schema
            final Types.MessageTypeBuilder mtb = Types.buildMessage();
            // Field order follows the map's iteration order and must match each value's position
            // in the row arrays; an insertion-ordered map such as LinkedHashMap keeps them
            // aligned, while a HashMap gives no defined order.
            colTypeMap.forEach((columnName, columnType) -> mtb.addField(getMappedPrimitiveType(columnName, columnType)));
            // A later call replaces the schema; if this method is never called, schema stays null.
            this.schema = mtb.named(schemaName);
            return this;
        }

        /**
         * This method maps database column types to a primitive type of {@link org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName}.
         * An "unsigned" suffix is dropped, and an unsigned int widens to INT64; unknown types are
         * mapped to a string.
         * @param columnName name of the column
         * @param columnType database type of the column
         * @return the optional parquet field
         */
        static org.apache.parquet.schema.Type getMappedPrimitiveType(String columnName, Object columnType) {
            String dataType = columnType.toString();
            // Locale.ROOT keeps the lowercase mapping independent of the default locale.
            dataType = dataType.trim().toLowerCase(Locale.ROOT);
            int index = dataType.indexOf("unsigned");
            // For example, "SMALLINT UNSIGNED" becomes "smallint" and maps to INT32; an unsigned
            // int maps to INT64, so values above the signed 32-bit range still fit.
            dataType = index > -1 ? dataType.substring(0, index).trim() : dataType;
            if (index > -1 && ("int".equals(dataType) || "integer".equals(dataType))) {
                dataType = "bigint";
            }
            // Only bare type names match, so a parameterized type such as "decimal(10,2)" or
            // "varchar(255)" falls to the default and becomes a string field.
            switch (dataType) {
                case "int":
                case "integer":
                case "tinyint":
                case "smallint":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.INT32)
                            .named(columnName);
                case "bigint":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.INT64)
                            .named(columnName);
                case "float":
                case "double":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.DOUBLE)
                            .named(columnName);
                case "number":
                case "numeric":
                case "real":
                case "decimal":
                case "bigdecimal":
                case "binary_float":
                case "binary_double":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.BINARY)
                            .as(LogicalTypeAnnotation.decimalType(9, 38))
                            .named(columnName);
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
                    return Types.optional(PrimitiveType.PrimitiveTypeName.BINARY)
                            .named(columnName);
                case "bool":
                case "boolean":
                    return Types.optional(PrimitiveType.PrimitiveTypeName.BOOLEAN)
                            .named(columnName);
                // Any unlisted type, date and character types included, is stored as BINARY
                // annotated as a UTF-8 string.
                default:
                    return Types.optional(PrimitiveType.PrimitiveTypeName.BINARY)
                            .as(LogicalTypeAnnotation.stringType())
                            .named(columnName);
            }
        }

        public ParquetFileWriterV2 build() throws Exception {
            // checkArgument throws IllegalArgumentException when withInitFile was never called.
            Preconditions.checkArgument(initFile != null, "init file is null");
            final MessageType schema = this.schema;
            final Configuration conf = this.conf;
            // The first file is opened here, so build() already creates or overwrites initFile.
            final ParquetWriter<Group> writer = createParquetWriter(schema, conf, new Path(initFile));
            return new ParquetFileWriterV2(conf, schema, writer, initFile, groupNo, filePath, fileName, fileSuffix);
        }
    }

    /**
     * Stores one column's text into a Group at the given field index, parsing it as the field type
     * needs.
     */
    interface ColumnValueSetter {
        void setValue(Group group, int offset, String value) throws Exception;
    }

    static ParquetWriter<Group> createParquetWriter(MessageType schema, Configuration conf, Path path) throws Exception {
        // OVERWRITE replaces any existing file at the path; pages use the Parquet 2.0 format with
        // ZSTD compression and dictionary encoding, while bloom filters and page checksums stay
        // off.
        return ExampleParquetWriter.builder(path)
                .withType(schema)
                .withWriteMode(org.apache.parquet.hadoop.ParquetFileWriter.Mode.OVERWRITE)
                .withWriterVersion(ParquetProperties.WriterVersion.PARQUET_2_0)
                .withBloomFilterEnabled(false)
                .withConf(conf)
                .withCompressionCodec(CompressionCodecName.ZSTD)
                .withDictionaryEncoding(true)
                .withPageWriteChecksumEnabled(false)
                .build();
    }
}
