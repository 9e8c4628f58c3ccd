/*
 * Writes string rows as Avro records to a Hadoop file system, with one nullable field per column
 * and a codec chosen from the configured compressor. The builder derives the record schema from a
 * column-to-type map and turns names into valid Avro identifiers. The Avro DataFileWriter opens
 * lazily on the first row of each file, or eagerly in init when empty files are kept. rollover and
 * close shut it and clear the reference, so the next row opens a stream on the newly computed
 * path.
 */
package com.veldevel.tools.loaddump.dumper.writer;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
    /**
     * Null means no stream is open for the current path; writeInternal, rollover and close all
     * rely on this.
     */
    private DataFileWriter<GenericRecord> writer;

    public AvroFileWriter(Schema schema, String filePath, String fileName, String fileSuffix, boolean retainEmptyFile,
                          long blockSize, int blockRow, int participant,
                          StorageConfig storageConfig) {

        super(filePath, fileName, fileSuffix, retainEmptyFile, blockSize, blockRow, participant, storageConfig);
        this.schema = schema;
        this.datumWriter = new GenericDatumWriter<>(schema);
    }

    @Override
    protected long writeInternal(Object line) throws Exception {
        // Opening here rather than in the constructor means a rolled-over writer creates its next
        // file only once a row actually arrives.
        if (writer == null) {
            // create avro file writer lazy
            this.writer = createAvroWriter();
        }
        long byteSize = 0;
        GenericData.Record record = new GenericData.Record(schema);
        // Each row is a String array in schema field order with at least as many entries as there
        // are fields. A null entry leaves its field null.
        String[] row = (String[]) line;
        for (int i = 0; i < schema.getFields().size(); i++) {
            String value = row[i];
            if (value != null) {
                addValues(record, i, value);
                // The size fed to rollover is the length of the raw text in the platform default
                // charset, not the encoded Avro bytes. Example: the values "12" and "abc" count as
                // 5.
                byteSize += value.getBytes().length;
            }
        }
        writer.append(record);
        return byteSize;
    }

    @Override
    protected void createEmptyInternal() throws Exception {
        this.writer = createAvroWriter();
    }

    private DataFileWriter<GenericRecord> createAvroWriter() throws Exception {
        Path p = getFsPath();
        // Makes sure the path exists, then creates it again as the output stream that
        // DataFileWriter writes its header and blocks into. FileSystem.create(Path) overwrites by
        // default, so the second call replaces the empty file.
        if (!fs.exists(p)) {
            // create empty file
            fs.create(p).close();
        }
        return new DataFileWriter<>(datumWriter)
                .setCodec(getCodecFactory())
                .create(schema, fs.create(getFsPath()));
    }

    private CodecFactory getCodecFactory() {
        switch (this.storageConfig.getCompressor().getCompressAlgo()) {
            // GZIP and ZLIB both map to Avro's deflate codec at the configured level. Algorithms
            // not listed here write uncompressed data.
            case GZIP:
            case ZLIB:
                return CodecFactory.deflateCodec(storageConfig.getCompressor().getCompressLevel());
            case SNAPPY:
                return CodecFactory.snappyCodec();
            case ZSTD:
                return CodecFactory.zstandardCodec(storageConfig.getCompressor().getCompressLevel());
            default:
                return CodecFactory.nullCodec();
        }
    }

    private void addValues(GenericData.Record record, int colIdx, String value) {
        // Nullable columns are unions of NULL and one real type, so the first non-null branch
        // decides how the text is parsed.
        Schema fieldSchema = schema.getFields().get(colIdx).schema();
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
                // Parse failures throw NumberFormatException out of write(). Boolean parsing never
                // fails: "1" and "true" become true, any other text false.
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
                record.put(colIdx, "1".equals(value) || Boolean.parseBoolean(value));
                break;
            case STRING:
                record.put(colIdx, value);
                break;
            default:
                throw new IllegalArgumentException("Unexpected Avro type: " + fieldSchema.getType());
        }
    }

    @Override
    public void close() throws Exception {
        // A second call returns at once, so close can be reached more than once.
        if (closed) {
            return;
        }

        // The Avro stream is closed before super.close records the final counts in the file
        // metadata.
        if (writer != null) {
            writer.close();
            writer = null;
        }
        super.close();
        this.closed = true;
    }

    @Override
    protected void rollover() throws Exception {
        // The stream must close while currentFilePath still names the finished file, because
        // super.rollover then switches the path.
        if (writer != null) {
            writer.close();
            writer = null;
        }
        super.rollover();
    }

    public static class Builder extends AbstractRollingFileWriterV2.Builder {

        private Schema schema;

        public Builder() {
            // Defaults the suffix to the first one listed for Avro. A later fileSuffix call
            // overrides it.
            this.fileSuffix = DataFormat.AVRO.getFileSuffixes().get(0);
        }

        /**
         * Field order follows the map's iteration order, and writeInternal reads row values by
         * that same position, so rows must be built in this order. Every field is a union of NULL
         * and the mapped type, with a null default.
         */
        public Builder columnTypeMap(String schemaName, Map<String, DataType> columnTypeMap) {
            List<Schema.Field> fields = new ArrayList<>();
            String avroSchemaName = formatAvroName(schemaName);
            Set<String> usedFieldNames = new HashSet<>();
            try {
                columnTypeMap.forEach((columnName, columnType) -> {
                    String avroColumnName = uniqueAvroColumnName(formatAvroName(columnName), usedFieldNames);
                    final Schema nullableSchema = Schema.createUnion(Arrays.asList(
                            Schema.create(Schema.Type.NULL), getMappedAvroType(columnType)));
                    Schema.Field field = new Schema.Field(avroColumnName, nullableSchema, null,
                            Schema.Field.NULL_DEFAULT_VALUE);
                    fields.add(field);
                });
            } catch (SchemaParseException se) {
                throw new IllegalArgumentException("Column name illegal in schema " + schemaName + ". "
                        + "Avro column names should composed by letters, numbers or underscores, "
                        + "and must starts with a letter or underscore.");
            }
            this.schema = Schema.createRecord(avroSchemaName, null,
                    null, false, fields);
            return this;
        }

        /**
         * Replaces each character that is not an ASCII letter, digit or underscore with an
         * underscore, and puts an underscore before a leading digit. Example: "1st-col" becomes
         * "_1st_col", and null or empty gives "record".
         */
        private static String formatAvroName(String name) {
            if (name == null || name.isEmpty()) {
                return "record";
            }
            StringBuilder sb = new StringBuilder(name.length());
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
                boolean digit = (c >= '0' && c <= '9');
                if (sb.length() == 0) {
                    if (letter || c == '_') {
                        sb.append(c);
                    } else if (digit) {
                        sb.append('_').append(c);
                    } else {
                        sb.append('_');
                    }
                } else {
                    if (letter || digit || c == '_') {
                        sb.append(c);
                    } else {
                        sb.append('_');
                    }
                }
            }
            return sb.length() == 0 ? "record" : sb.toString();
        }

        /**
         * Appends _2, _3 and so on until the name is unused, then reserves it. Example: the
         * columns "a b", "a-b" and "a_b" all become "a_b" after formatting, so they end up as a_b,
         * a_b_2 and a_b_3.
         */
        private static String uniqueAvroColumnName(String columnName, Set<String> usedColumnName) {
            String targetColumnName = columnName;
            int suffix = 2;
            while (usedColumnName.contains(targetColumnName)) {
                targetColumnName = columnName + "_" + suffix++;
            }
            usedColumnName.add(targetColumnName);
            return targetColumnName;
        }


        /**
         * Example: "INT UNSIGNED" becomes "int" and maps to LONG, while "TINYINT UNSIGNED" stays
         * INT and "bigint unsigned" stays LONG. Unknown names such as "varchar(20)" or
         * "decimal(10,2)" fall back to STRING.
         */
        static Schema getMappedAvroType(DataType columnType) {
            String dataType = columnType.getDataTypeName();
            // "unsigned" and everything after it is dropped, so "smallint unsigned" maps as
            // "smallint"; an unsigned int maps to LONG so that it fits.
            dataType = dataType.trim().toLowerCase(Locale.ROOT);
            int index = dataType.indexOf("unsigned");
            dataType = index > -1 ? dataType.substring(0, index).trim() : dataType;
            if (index > -1 && ("int".equals(dataType) || "integer".equals(dataType))) {
                return Schema.create(Schema.Type.LONG);
            }
            switch (dataType) {
                case "float":
                    return Schema.create(Schema.Type.FLOAT);
                case "double":
                    return Schema.create(Schema.Type.DOUBLE);
                case "tinyint":
                case "smallint":
                case "int":
                case "integer":
                    return Schema.create(Schema.Type.INT);
                case "bigint":
                    return Schema.create(Schema.Type.LONG);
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
