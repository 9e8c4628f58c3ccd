/*
 * Reads a Parquet file row by row as example Groups and turns each row into a Record of strings,
 * one per top-level field. The Builder opens a row reader on the file and reads the footer schema
 * separately. From that schema the constructor records each field's primitive type by position,
 * and extractRecord then picks a conversion for each field from that type.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.parser.record.AbstractColumnOrientedParser;
import com.veldevel.tools.loaddump.parser.record.Record;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parquet file parser for extracting records.
 */
public class ParquetRecordParser extends AbstractColumnOrientedParser {

    private static final Logger log = LoggerFactory.getLogger(ParquetRecordParser.class);
    private final ParquetReader<Group> reader;
    /**
     * Maps field position to primitive type, filled in schema order; its size is the number of
     * values in each Record.
     */
    private final Map<Integer, PrimitiveType.PrimitiveTypeName> fieldTypeMap = new LinkedHashMap<>();

    private ParquetRecordParser(ParquetReader<Group> reader, MessageType messageType) {
        Preconditions.checkArgument(reader != null, "Parquet reader is null");
        this.reader = reader;
        for (int i = 0; i < messageType.getFields().size(); i++) {
            Type field = messageType.getFields().get(i);
            // asPrimitiveType throws a ClassCastException for a group field, so a file with a
            // nested top-level field cannot be opened by this parser.
            fieldTypeMap.put(i, field.asPrimitiveType().getPrimitiveTypeName());
        }
    }

    /**
     * Opens the whole file at the URI with the given configuration.
     */
    public static ParquetRecordParser parse(URI uri, Configuration conf) throws Exception {
        Preconditions.checkArgument(uri != null, "Input uri is null");
        return new ParquetRecordParser.Builder().withUri(uri).withConf(conf).build();
    }

    public static ParquetRecordParser parse(String path, Configuration conf) throws Exception {
        return parse(new URI(path), conf);
    }

    @Override
    public Record extractRecord() throws IOException {
        // read returns null once every row has been read.
        Group group = reader.read();
        if (group == null) {
            log.debug("Group is null while parsing parquet record failed");
            // A null Record tells the caller that the input is used up.
            return null;
        }
        String[] values = new String[fieldTypeMap.size()];
        // Only the first value (index 0) of each field is taken. Repeated fields lose any later
        // values, and a row with no value for a field yields null.
        for (int i = 0; i < fieldTypeMap.size(); i++) {
            if (group.getFieldRepetitionCount(i) == 0) {
                values[i] = null;
                continue;
            }
            switch (fieldTypeMap.get(i)) {
                case INT32:
                    values[i] = String.valueOf(group.getInteger(i, 0));
                    break;
                case INT64:
                    values[i] = String.valueOf(group.getLong(i, 0));
                    break;
                case INT96:
                    // The 12-byte INT96 value is printed with the Binary's own toString, without
                    // converting it to a timestamp.
                    values[i] = group.getInt96(i, 0).toString();
                    break;
                case BOOLEAN:
                    values[i] = String.valueOf(group.getBoolean(i, 0));
                    break;
                case FLOAT:
                    values[i] = String.valueOf(group.getFloat(i, 0));
                    break;
                case DOUBLE:
                    values[i] = String.valueOf(group.getDouble(i, 0));
                    break;
                // Binary, fixed-length binary and any other type are read as text with getString.
                default:
                    values[i] = group.getString(i, 0);
            }
        }
        return new Record(values);
    }

    /**
     * Closes the row reader and marks the parser closed before the superclass close runs.
     */
    @Override
    public void close() throws Exception {
        if (reader != null) {
            reader.close();
            this.closed = true;
        }
        super.close();
    }

    public static class Builder {

        private URI uri;
        private Configuration conf = new Configuration();

        public Builder withUri(URI uri) {
            this.uri = uri;
            return this;
        }

        public Builder withConf(Configuration conf) {
            this.conf = conf;
            return this;
        }

        /**
         * Opens two readers on the same path. The ParquetReader serves rows and is kept by the
         * parser. The ParquetFileReader only reads the footer schema and is closed by
         * try-with-resources once the parser is built. Page checksums are not verified.
         */
        public ParquetRecordParser build() throws Exception {
            Preconditions.checkArgument(uri != null, "Input uri is null");
            ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), new Path(uri)).withConf(conf)
                    .usePageChecksumVerification(false).build();
            try (ParquetFileReader r = ParquetFileReader.open(HadoopInputFile.fromPath(new Path(uri), conf))) {
                return new ParquetRecordParser(reader, r.getFooter().getFileMetaData().getSchema());
            }
        }
    }

}
