/*
 * Writes rows of strings as Avro records to the file system, converting each value to the type of
 * its schema field. The builder turns a map of column names to types into a record schema in which
 * every field is a nullable union. writeInternal lazily opens a DataFileWriter with a codec picked
 * from the storage compressor. rollover and close shut that writer so the next write starts a new
 * file.
 */
package com.veldevel.tools.loaddump.writer.file.fs;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.Path;

public class AvroFileWriter extends AbstractFsWriter {

    private final Schema schema;
    private final GenericDatumWriter<GenericRecord> datumWriter;
    private DataFileWriter<GenericRecord> writer;

    public AvroFileWriter(Schema schema, String filePath, String fileName, String fileSuffix,
            boolean retainEmptyFile, long blockSize, int blockRow, int participant, StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix, retainEmptyFile, blockSize, blockRow, participant, storageConfig);
        this.schema = schema;
        datumWriter = new GenericDatumWriter<>(schema);
    }

    @Override
    protected long writeInternal(Object line) throws Exception {
        // Opened lazily, so a file appears only on the first row unless init already created it
        // for retainEmptyFile.
        if (this.writer == null) {
            this.writer = createAvroWriter();
        }

        long byteSize = 0L;
        GenericData.Record record = new GenericData.Record(schema);
        // Each row must be a String array with at least one entry per schema field, in schema
        // field order; extra entries are ignored.
        String[] row = (String[]) line;
        for (int i = 0; i < schema.getFields().size(); i++) {
            String value = row[i];
            // A null value leaves the field unset, which the union with NULL allows.
            if (value != null) {
                addValues(record, i, value);
                // Counted from the string form in the platform default charset; for example,
                // {"12", "ab", null} counts 4 bytes.
                byteSize += value.getBytes().length;
            }
        }
        writer.append(record);

        return byteSize;
    }

    @Override
    protected void createEmptyInternal() throws Exception {
        writer = createAvroWriter();
    }

    private DataFileWriter<GenericRecord> createAvroWriter() throws Exception {
        Path path = getFsPath();
        if (!fs.exists(path)) {
            fs.create(path).close();
        }
        // The codec is chosen per file, from the storage compressor at the time the file is
        // opened.
        return new DataFileWriter<>(datumWriter).setCodec(getCodecFactory()).create(schema, fs.create(getFsPath()));
    }

    private CodecFactory getCodecFactory() {
        switch (storageConfig.getCompressor().getCompressAlgo()) {
            case SNAPPY:
                return CodecFactory.snappyCodec();
            case ZSTD:
                return CodecFactory.zstandardCodec(storageConfig.getCompressor().getCompressLevel());
            // GZIP and ZLIB both map to Avro's deflate codec at the configured level; any other
            // algorithm writes uncompressed.
            case GZIP:
            case ZLIB:
                return CodecFactory.deflateCodec(storageConfig.getCompressor().getCompressLevel());
            default:
                return CodecFactory.nullCodec();
        }
    }

    private void addValues(GenericData.Record record, int colIdx, String value) {
        Schema fieldSchema = schema.getFields().get(colIdx).schema();
        // 取第一个非空类型，忽略配置多类型的情况
        if (fieldSchema.getType().equals(Schema.Type.UNION)) {
            for (Schema sc : fieldSchema.getTypes()) {
                if (!sc.getType().equals(Schema.Type.NULL)) {
                    fieldSchema = sc;
                    break;
                }
            }
        }
        switch (fieldSchema.getType()) {
            case INT:
                // A parse failure, such as "abc" in an INT column, throws NumberFormatException
                // out of write.
                record.put(colIdx, Integer.parseInt(value));
                break;
            case LONG:
                record.put(colIdx, Long.parseLong(value));
                break;
            case FLOAT:
                record.put(colIdx, Float.parseFloat(value));
                break;
            case DOUBLE:
                record.put(colIdx, Double.parseDouble(value));
                break;
            case BOOLEAN:
                // Both "1" and "true" in any case map to true; anything else is false.
                record.put(colIdx, "1".equals(value) || Boolean.parseBoolean(value));
                break;
            case STRING:
                record.put(colIdx, value);
                break;
            default:
                // Reached only when the schema holds a type other than those handled above.
                throw new IllegalArgumentException("Unexpected Avro type: " + fieldSchema.getType());
        }
    }

    @Override
    public void close() throws Exception {
        // The closed flag makes repeat calls, such as markDone after an explicit close, do
        // nothing.
        if (closed) {
            return;
        }
        if (writer != null) {
            // Closing the DataFileWriter flushes buffered records before super.close seals the
            // metadata.
            writer.close();
            writer = null;
        }
        super.close();
        closed = true;
    }

    @Override
    protected void rollover() throws Exception {
        // Closed before super.rollover changes currentFilePath; setting it to null lets the next
        // writeInternal open a writer for the new path.
        if (writer != null) {
            writer.close();
            writer = null;
        }
        super.rollover();
    }

    public static class Builder extends AbstractRollingFileWriterV2.Builder {

        private Schema schema;

        public Builder() {
            // The default suffix comes from the AVRO format; a later fileSuffix call replaces it.
            this.fileSuffix = DataFormat.AVRO.getFileSuffixes().get(0);
        }

        public Builder columnTypeMap(String schemaName, Map<String, Object> colTypeMap) {
            List<Schema.Field> fields = new ArrayList<>();
            try {
                // Field order follows the map's iteration order, which must match the order of
                // values in each row.
                colTypeMap.forEach((columnName, columnType) -> {
                    // Every column is a union of NULL and its mapped type with a null default, so
                    // any column may be missing from a row.
                    Schema nullableSchema = Schema.createUnion(Arrays.asList(
                            Schema.create(Schema.Type.NULL), getMappedAvroType(columnType)));
                    Schema.Field field = new Schema.Field(columnName, nullableSchema, null,
                            Schema.Field.NULL_DEFAULT_VALUE);
                    fields.add(field);
                });
            } catch (SchemaParseException e) {
                throw new IllegalArgumentException("Column name illegal in schema " + schemaName + ". "
                        + "Avro column names should composed by letters, numbers or underscores, "
                        + "and must starts with a letter or underscore.");
            }

            this.schema = Schema.createRecord(schemaName, null, null, false, fields);
            return this;
        }

        static Schema getMappedAvroType(Object columnType) {
            String dataType = columnType.toString();
            // Only the part before "unsigned" is used, except that an unsigned int maps to long;
            // unknown types fall back to STRING.
            dataType = dataType.trim().toLowerCase(Locale.ROOT);
            int index = dataType.indexOf("unsigned");
            dataType = index > -1 ? dataType.substring(0, index).trim() : dataType;
            // Example: "INT UNSIGNED" becomes "int" with the marker found, so it maps to LONG;
            // "bigint unsigned" becomes "bigint" and maps to LONG below; "tinyint unsigned" stays
            // INT.
            if (index > -1 && ("int".equals(dataType) || "integer".equals(dataType))) {
                return Schema.create(Schema.Type.LONG);
            }
            // Matching is exact, so a type with a length, such as "int(11)" or "varchar(20)",
            // falls through to STRING.
            switch (dataType) {
                case "int":
                case "integer":
                case "tinyint":
                case "smallint":
                    return Schema.create(Schema.Type.INT);
                case "bigint":
                    return Schema.create(Schema.Type.LONG);
                case "float":
                    return Schema.create(Schema.Type.FLOAT);
                case "double":
                    return Schema.create(Schema.Type.DOUBLE);
                case "bool":
                case "boolean":
                    return Schema.create(Schema.Type.BOOLEAN);
                default:
                    return Schema.create(Schema.Type.STRING);
            }
        }

        @Override
        protected AvroFileWriter construct() throws Exception {
            return new AvroFileWriter(schema, filePath, fileName, fileSuffix, retainEmptyFile,
                    blockSize, blockRow, participant, storageConfig);
        }
    }
}
