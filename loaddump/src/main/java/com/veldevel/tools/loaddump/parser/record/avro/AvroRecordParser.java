/*
 * Reads an Avro data file from a Hadoop FileSystem and yields its rows as Records of strings.
 * parse opens the file and builds the parser with the schema from the file header. extractRecord
 * then pulls one GenericRecord per call, converts each field by position with parseToString, and
 * returns null once the file is exhausted. Logical types are turned into readable dates, times and
 * decimal text. close releases the Avro reader before the superclass cleanup.
 */
package com.veldevel.tools.loaddump.parser.record.avro;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.record.AbstractColumnOrientedParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.FileReader;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.codec.binary.Hex;
import org.apache.hadoop.fs.AvroFSInput;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class AvroRecordParser extends AbstractColumnOrientedParser {

    private final FileReader<GenericRecord> reader;
    private final Schema schema;

    private AvroRecordParser(FileReader<GenericRecord> reader, Schema schema) {
        this.reader = reader;
        this.schema = schema;
        // The file's field names are the header used by auto column mapping.
        setFieldNameList(schema.getFields().stream().map(Schema.Field::name).collect(Collectors.toList()));
    }

    public static AvroRecordParser parse(FileSystem fs, String path) throws IOException {
        Path p = new Path(path);
        GenericDatumReader<GenericRecord> datumReader = new GenericDatumReader<>();
        // AvroFSInput needs the file length to give the reader a seekable input. openReader reads
        // the header and sets the file's schema on datumReader, which is why getSchema is read
        // only afterwards.
        FileReader<GenericRecord> fileReader = DataFileReader.openReader(new AvroFSInput(fs.open(p),
            fs.getFileStatus(p).getLen()), datumReader);
        return new AvroRecordParser(fileReader, datumReader.getSchema());
    }

    @Override
    public Record extractRecord() throws IOException {
        if (!reader.hasNext()) {
            return null;
        }
        GenericRecord record = reader.next();

        // There is one slot per schema field, filled in schema order; null fields stay null rather
        // than becoming text.
        String[] values = new String[schema.getFields().size()];
        try {
            for (int i = 0; i < schema.getFields().size(); i++) {
                Object value = record.get(i);
                if (value == null) {
                    values[i] = null;
                } else {
                    values[i] = parseToString(value, schema.getFields().get(i).schema());
                }
            }
        } catch (Exception e) {
            // Any conversion failure, such as a cast that does not match the field's type, is
            // rethrown as IOException.
            throw new IOException(e);
        }
        return new Record(values);
    }

    private String parseToString(Object value, Schema schema) {
        // A nullable field is a union such as ["null", {"type":"int","logicalType":"date"}]: the
        // branch the value belongs to carries the type.
        if (schema.getType() == Schema.Type.UNION) {
            // resolveUnion gives the index of the branch that fits the value; nulls never get here
            // because extractRecord skips them.
            schema = schema.getTypes().get(GenericData.get().resolveUnion(schema, value));
        }
        LogicalType logicalType = schema.getLogicalType();
        // Without a logical type, bytes (read as a ByteBuffer) and fixed values are written as
        // lowercase hex and everything else uses toString.
        if (logicalType == null) {
            switch (schema.getType()) {
                case FIXED: {
                    return Hex.encodeHexString(((GenericFixed) value).bytes());
                }
                case BYTES: {
                    return Hex.encodeHexString((ByteBuffer) value);
                }
                default: {
                    return value.toString();
                }
            }
        }
        switch (logicalType.getName()) {
            case "decimal": {
                int scale = ((LogicalTypes.Decimal) schema.getLogicalType()).getScale();
                if (value instanceof ByteBuffer) {
                    // The bytes are a big-endian two's-complement unscaled value: bytes 0x04 0xD2
                    // are 1234, which with scale 2 prints as 12.34. toPlainString avoids exponent
                    // notation.
                    return new BigDecimal(new BigInteger(((ByteBuffer) value).array()), scale).toPlainString();
                } else if (value instanceof GenericFixed) {
                    return new BigDecimal(new BigInteger(((GenericFixed) value).bytes()), scale).toPlainString();
                }
            }
            case "date": {
                // The int counts days since the epoch.
                return LocalDate.ofEpochDay((int) value).format(Constants.DEFAULT_MYSQL_DATE_FORMATTER);
            }
            case "time-millis": {
                // The int counts milliseconds since midnight: 3723000 ms becomes 01:02:03 before
                // formatting.
                return LocalTime.ofNanoOfDay(TimeUnit.MILLISECONDS.toNanos((int)value))
                    .format(Constants.DEFAULT_TIME_FORMATTER);
            }
            case "time-micros": {
                return LocalTime.ofNanoOfDay(TimeUnit.MICROSECONDS.toNanos((long)value))
                    .format(Constants.DEFAULT_TIME_FORMATTER);
            }
            case "timestamp-millis":
            case "local-timestamp-millis": {
                // floorDiv and floorMod keep the nano part within 0..999999999 for values before
                // the epoch: -1 ms gives second -1 and 999000000 nanos, one millisecond before the
                // epoch. Both the zoned and the local variant are printed as UTC wall time in ISO
                // form.
                return LocalDateTime.ofEpochSecond(Math.floorDiv((long) value, 1000L), (int) Math.floorMod((long) value, 1000L) * 1000000, ZoneOffset.UTC).toString();
            }
            case "timestamp-micros":
            case "local-timestamp-micros": {
                // The same split in microseconds: 1500000 gives second 1 and 500000000 nanos.
                return LocalDateTime.ofEpochSecond(Math.floorDiv((long) value, 1000000L), (int) (Math.floorMod((long) value, 1000000L) * 1000), ZoneOffset.UTC).toString();
            }
            default: {
                return value.toString();
            }
        }
    }

    @Override
    public void close() throws Exception {
        if (reader != null) {
            reader.close();
            this.closed = true;
        }
        super.close();
    }

}
