/*
 * Reads a Parquet file row by row as example Groups and turns each row into a Record of strings,
 * one per top-level field, with the field names kept as the header. At build time each field gets
 * a value getter. Nested groups and primitives with a decimal, date, time, timestamp or sized-int
 * annotation get a ColumnHandler chosen by logicalTypeHandler; every other field gets a lambda
 * picked by primitive type and repetition. extractRecord applies getter i to field i of each row
 * and returns null when the reader runs out. The Builder opens a row reader and reads the schema
 * with a second, short-lived footer reader.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.record.AbstractColumnOrientedParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ParquetRecordParserV2 extends {@link AbstractColumnOrientedParser} for extracting records.
 */
public class ParquetRecordParserV2 extends AbstractColumnOrientedParser {

    private static final Logger log = LoggerFactory.getLogger(ParquetRecordParserV2.class);
    /**
     * Row reader whose read call returns the next row, or null at the end.
     */
    private final ParquetReader<Group> reader;
    /**
     * One getter per top-level field, where index i reads field i of a row; the array length sets
     * the number of values in each Record.
     */
    private ColumnValueGetter[] columnHandlers;

    private ParquetRecordParserV2(ParquetReader<Group> reader, MessageType messageType) {
        Preconditions.checkArgument(reader != null, "Parquet reader is null");
        this.reader = reader;
        // The getters and the header follow the same field order, so value i lines up with name i.
        initColumnHandlerMap(messageType);
        // The file's field names are the header used by auto column mapping.
        setFieldNameList(messageType.getFields().stream().map(Type::getName).collect(Collectors.toList()));
    }

    /**
     * Opens the whole file at the URI with the given configuration.
     */
    public static ParquetRecordParserV2 parse(URI uri, Configuration conf) throws Exception {
        Preconditions.checkArgument(uri != null, "Input uri is null");
        return new ParquetRecordParserV2.Builder().withUri(uri).withConf(conf).build();
    }

    /**
     * The string is parsed as a URI, so a malformed path throws URISyntaxException before the file
     * is opened.
     */
    public static ParquetRecordParserV2 parse(String path, Configuration conf) throws Exception {
        return parse(new URI(path), conf);
    }

    @Override
    public Record extractRecord() throws IOException {
        // read returns null once every row has been read.
        Group group = reader.read();
        if (group == null) {
            log.debug("Group is null while parsing parquet record failed");
            return null;
        }
        // One value per top-level field of the schema.
        int originalColumnNum = columnHandlers.length;
        String[] values = new String[originalColumnNum];
        // Each getter gets the row and its own field index, which is also its slot in values.
        Stream.iterate(0, i -> i + 1).limit(originalColumnNum)
                .forEach(i -> values[i] = columnHandlers[i].getValue(group, i));
        return new Record(values);
    }

    /**
     * Closes the row reader and marks the parser closed, then lets the superclass close run.
     */
    @Override
    public void close() throws Exception {
        if (reader != null) {
            reader.close();
            this.closed = true;
        }
        super.close();
    }

    /**
     * A nested group is written as JSON and a primitive with a logical type (decimal, date, time,
     * timestamp, sized int) by its column handler; plain primitives are read by the switch below.
     */
    private void initColumnHandlerMap(MessageType messageType) {
        // colNum counts top-level fields only, so a nested group takes a single slot.
        int colNum = messageType.getFields().size();
        columnHandlers = new ColumnValueGetter[colNum];
        for (int i = 0; i < colNum; i++) {
            Type field = messageType.getFields().get(i);
            // A handler for a group or an annotated primitive takes precedence over the
            // primitive-type switch below.
            ColumnHandler handler = logicalTypeHandler(field);
            if (handler != null) {
                // The handler's getValue is adapted to ColumnValueGetter by a method reference.
                columnHandlers[i] = handler::getValue;
                continue;
            }
            switch (field.asPrimitiveType().getPrimitiveTypeName()) {
                case INT32:
                    // Only a REQUIRED field is sure to have a value, so any other repetition
                    // checks the count first. A count of 0 gives null, and for a repeated field
                    // only the value at index 0 is taken.
                    if (field.getRepetition() != Type.Repetition.REQUIRED) {
                        columnHandlers[i] = (group, colIdx) -> group.getFieldRepetitionCount(colIdx) == 0 ? null
                                : String.valueOf(group.getInteger(colIdx, 0));
                    } else {
                        columnHandlers[i] = (group, colIdx) -> String.valueOf(group.getInteger(colIdx, 0));
                    }
                    break;
                case INT64:
                    if (field.getRepetition() != Type.Repetition.REQUIRED) {
                        columnHandlers[i] = (group, colIdx) -> group.getFieldRepetitionCount(colIdx) == 0 ? null
                                : String.valueOf(group.getLong(colIdx, 0));
                    } else {
                        columnHandlers[i] = (group, colIdx) -> String.valueOf(group.getLong(colIdx, 0));
                    }
                    break;
                case INT96:
                    // An INT96 is a timestamp (Julian day and nanos of the day).
                    columnHandlers[i] = new Int96ColumnHandler()::getValue;
                    break;
                case BOOLEAN:
                    if (field.getRepetition() != Type.Repetition.REQUIRED) {
                        columnHandlers[i] = (group, colIdx) -> group.getFieldRepetitionCount(colIdx) == 0 ? null
                                : String.valueOf(group.getBoolean(colIdx, 0));
                    } else {
                        columnHandlers[i] = (group, colIdx) -> String.valueOf(group.getBoolean(colIdx, 0));
                    }
                    break;
                case FLOAT:
                    if (field.getRepetition() != Type.Repetition.REQUIRED) {
                        columnHandlers[i] = (group, colIdx) -> group.getFieldRepetitionCount(colIdx) == 0 ? null
                                : String.valueOf(group.getFloat(colIdx, 0));
                    } else {
                        columnHandlers[i] = (group, colIdx) -> String.valueOf(group.getFloat(colIdx, 0));
                    }
                    break;
                case DOUBLE:
                    if (field.getRepetition() != Type.Repetition.REQUIRED) {
                        columnHandlers[i] = (group, colIdx) -> group.getFieldRepetitionCount(colIdx) == 0 ? null
                                : String.valueOf(group.getDouble(colIdx, 0));
                    } else {
                        columnHandlers[i] = (group, colIdx) -> String.valueOf(group.getDouble(colIdx, 0));
                    }
                    break;
                // Binary, fixed-length binary and any other primitive are read as text with
                // getString; a string annotation returns no handler and ends up here.
                default:
                    if (field.getRepetition() != Type.Repetition.REQUIRED) {
                        columnHandlers[i] = (group, colIdx) -> group.getFieldRepetitionCount(colIdx) == 0 ? null
                                : String.valueOf(group.getString(colIdx, 0));
                    } else {
                        columnHandlers[i] = (group, colIdx) -> String.valueOf(group.getString(colIdx, 0));
                    }
            }
        }
    }

    /**
     * The handler of a group or of a primitive with a logical type, or null for a plain primitive.
     */
    private static ColumnHandler logicalTypeHandler(Type field) {
        // Any group, whether or not it carries an annotation, goes to the group handler before
        // annotations are looked at.
        if (!field.isPrimitive()) {
            return new GroupColumnHandler();
        }
        LogicalTypeAnnotation annotation = field.getLogicalTypeAnnotation();
        if (annotation instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) {
            // The scale is captured by the lambdas below. For example, unscaled 12345 with scale 2
            // gives 123.45, and unscaled 1 with scale 10 prints as 0.0000000001 through
            // toPlainString instead of 1E-10.
            int scale = ((LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) annotation).getScale();
            // A decimal is an unscaled int32, int64 or big-endian binary.
            switch (field.asPrimitiveType().getPrimitiveTypeName()) {
                case INT32:
                    // Decimal getters check the repetition count for every field, REQUIRED ones
                    // included.
                    return (group, colIdx) -> group.getFieldRepetitionCount(colIdx) == 0 ? null
                            : BigDecimal.valueOf(group.getInteger(colIdx, 0), scale).toPlainString();
                case INT64:
                    return (group, colIdx) -> group.getFieldRepetitionCount(colIdx) == 0 ? null
                            : BigDecimal.valueOf(group.getLong(colIdx, 0), scale).toPlainString();
                default:
                    // Binary and fixed-length decimals go to DecimalColumnHandler with the same
                    // scale.
                    return new DecimalColumnHandler(scale);
            }
        }
        if (annotation instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation) {
            return new DateColumnHandler();
        }
        if (annotation instanceof LogicalTypeAnnotation.TimeLogicalTypeAnnotation) {
            // The time and timestamp handlers are given the annotation's unit: millis, micros or
            // nanos.
            return new TimeColumnHandler(((LogicalTypeAnnotation.TimeLogicalTypeAnnotation) annotation).getUnit());
        }
        if (annotation instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) {
            return new TimestampColumnHandler(
                    ((LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) annotation).getUnit());
        }
        if (annotation instanceof LogicalTypeAnnotation.IntLogicalTypeAnnotation) {
            LogicalTypeAnnotation.IntLogicalTypeAnnotation intType =
                    (LogicalTypeAnnotation.IntLogicalTypeAnnotation) annotation;
            // The handler is given the annotated bit width and signedness.
            return new LogicalIntColumnHandler(intType.getBitWidth(), intType.isSigned());
        }
        // For an unhandled annotation or no annotation at all, the caller falls back to the
        // primitive-type switch.
        return null;
    }

    public static class Builder {

        private URI uri;
        private Configuration conf = new Configuration();

        public ParquetRecordParserV2.Builder withUri(URI uri) {
            this.uri = uri;
            return this;
        }

        public ParquetRecordParserV2.Builder withConf(Configuration conf) {
            this.conf = conf;
            return this;
        }

        /**
         * Opens a ParquetReader for rows, kept by the parser, and a ParquetFileReader only to read
         * the footer schema, which try-with-resources closes once the parser exists. Page
         * checksums are not verified.
         */
        public ParquetRecordParserV2 build() throws Exception {
            Preconditions.checkArgument(uri != null, "Input uri is null");
            ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), new Path(uri)).withConf(conf)
                    .usePageChecksumVerification(false).build();
            try (ParquetFileReader r = ParquetFileReader.open(HadoopInputFile.fromPath(new Path(uri), conf))) {
                return new ParquetRecordParserV2(reader, r.getFooter().getFileMetaData().getSchema());
            }
        }
    }

    /**
     * Turns field colIdx of a row into a string, or into null where the getter finds no value.
     */
    interface ColumnValueGetter {

        String getValue(Group group, int colIdx);
    }
}
