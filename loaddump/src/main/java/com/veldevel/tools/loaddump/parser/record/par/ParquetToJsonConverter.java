/*
 * Turns one column of a Parquet example-API Group into JSON text, recursing through nested groups.
 * serializeToJsonString sets up a Jackson generator and hands off to printValue. printValue picks
 * a writer by the column's logical annotation first and by its physical type second. Map, list and
 * plain group columns go to printMap, printList and printStruct, which call printValue again for
 * each inner value. The methods share only the generator passed down, and a column with no values
 * at all is written as JSON null.
 */
package com.veldevel.tools.loaddump.parser.record.par;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * Holds no fields; every method works only on the generator and group it is given.
 */
public class ParquetToJsonConverter {
    /**
     * Returns the JSON for the value at position 0 of column colIdx, building a new JsonFactory on
     * each call; an IOException from the generator is rethrown unchecked as RuntimeException.
     */
    public static String serializeToJsonString(Group group, int colIdx) {
        StringWriter stringWriter = new StringWriter(1024);
        JsonFactory factory = new JsonFactory();
        try (JsonGenerator writer = factory.createGenerator(stringWriter)) {
            printValue(writer, group, colIdx, 0);
            // The flush is needed because toString runs before try-with-resources closes the
            // generator, so any output still buffered would otherwise be missing from the result.
            writer.flush();
            return stringWriter.toString();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Writes each field of the group as an object member named by the schema, reading position 0
     * of each field, so a repeated field contributes only its first value. It writes null instead
     * only when the group's first field has no values and the group's own type is OPTIONAL;
     * otherwise members with no values appear as null inside the object.
     */
    public static void printStruct(JsonGenerator writer, Group group) throws IOException {
        int fieldRepetitionCount = group.getFieldRepetitionCount(0);
        if (fieldRepetitionCount == 0 && Type.Repetition.OPTIONAL == group.getType().getRepetition()) {
            writer.writeNull();
        } else {
            List<Type> fields = group.getType().getFields();
            writer.writeStartObject();
            for (int i = 0; i < fields.size(); ++i) {
                writer.writeFieldName(fields.get(i).getName());
                printValue(writer, group, i, 0);
            }
            writer.writeEndObject();
        }
    }

    /**
     * Writes every repetition of field 0 as one array element, in stored order. Each element goes
     * through printValue, so a repeated group without an annotation becomes an object. With zero
     * repetitions it gives null when the group type is OPTIONAL, and [] otherwise.
     */
    public static void printList(JsonGenerator writer, Group group) throws IOException {
        int fieldRepetitionCount = group.getFieldRepetitionCount(0);
        if (fieldRepetitionCount == 0 && Type.Repetition.OPTIONAL == group.getType().getRepetition()) {
            writer.writeNull();
        } else {
            writer.writeStartArray();
            for (int i = 0; i < fieldRepetitionCount; ++i) {
                printValue(writer, group, 0, i);
            }
            writer.writeEndArray();
        }
    }

    /**
     * Treats each repetition of field 0 as a key/value group: field 0 of that group is the key,
     * read as a string, and field 1 is the value. For example, entries a->1 and b with no value
     * give {"a":1,"b":null}, because a missing value writes null. Zero entries give null for an
     * OPTIONAL group and {} otherwise.
     */
    public static void printMap(JsonGenerator writer, Group group) throws IOException {
        int fieldRepetitionCount = group.getFieldRepetitionCount(0);
        if (fieldRepetitionCount == 0 && Type.Repetition.OPTIONAL == group.getType().getRepetition()) {
            writer.writeNull();
        } else {
            writer.writeStartObject();
            for (int i = 0; i < fieldRepetitionCount; ++i) {
                Group innerGroup = group.getGroup(0, i);
                writer.writeFieldName(innerGroup.getString(0, 0));
                printValue(writer, innerGroup, 1, 0);
            }
            writer.writeEndObject();
        }
    }

    /**
     * Writes the value at repetition arrIdx of column colIdx. When the column has no values it
     * writes null whatever arrIdx is. An annotated column is handled by its annotation and returns
     * early, so the physical-type switch below runs only for unannotated columns.
     */
    public static void printValue(JsonGenerator writer, Group group, int colIdx, int arrIdx) throws IOException {
        int repetitionCount = group.getFieldRepetitionCount(colIdx);
        if (repetitionCount == 0) {
            writer.writeNull();
            return;
        }
        Type type = group.getType().getFields().get(colIdx);
        LogicalTypeAnnotation logicalType = type.getLogicalTypeAnnotation();
        if (logicalType != null) {
            if (logicalType instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) {
                int scale = ((LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) logicalType).getScale();
                PrimitiveType.PrimitiveTypeName physical = type.asPrimitiveType().getPrimitiveTypeName();
                // The unscaled integer comes straight from INT32 or INT64, and for other physical
                // types from the bytes read as big-endian two's complement. Example: unscaled
                // 12345 with scale 2 gives 123.45.
                BigInteger unscaled = physical == PrimitiveType.PrimitiveTypeName.INT32
                        ? BigInteger.valueOf(group.getInteger(colIdx, arrIdx))
                        : physical == PrimitiveType.PrimitiveTypeName.INT64
                                ? BigInteger.valueOf(group.getLong(colIdx, arrIdx))
                                : new BigInteger(group.getBinary(colIdx, arrIdx).getBytes());
                BigDecimal decimal = new BigDecimal(unscaled, scale);
                writer.writeNumber(decimal);
            } else if (logicalType instanceof LogicalTypeAnnotation.IntLogicalTypeAnnotation) {
                // These integers are written as JSON strings, not numbers. Widths up to 32 read an
                // int and wider ones a long. Unsigned values print without a sign, so a stored -1
                // in an unsigned 32-bit column gives "4294967295".
                int bitWidth = ((LogicalTypeAnnotation.IntLogicalTypeAnnotation) logicalType).getBitWidth();
                boolean isSigned = ((LogicalTypeAnnotation.IntLogicalTypeAnnotation) logicalType).isSigned();
                String num;
                if (bitWidth <= 32) {
                    num = isSigned ? Integer.toString(group.getInteger(colIdx, arrIdx))
                            : Integer.toUnsignedString(group.getInteger(colIdx, arrIdx));
                } else {
                    long value = group.getLong(colIdx, arrIdx);
                    num = isSigned ? Long.toString(value) : Long.toUnsignedString(value);
                }
                writer.writeString(num);
            } else if (logicalType instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation) {
                // The value counts days since 1970-01-01, and 24L makes the multiplication long so
                // it does not overflow. For example, 1 becomes 86400000 ms. The day is taken in
                // UTC, so it does not depend on the JVM default zone.
                String date = Instant.ofEpochMilli(group.getInteger(colIdx, arrIdx) * 24L * 60 * 60 * 1000)
                        .atZone(ZoneOffset.UTC).toLocalDate().toString();
                writer.writeString(date);
            } else if (logicalType instanceof LogicalTypeAnnotation.TimeLogicalTypeAnnotation) {
                // Example for MILLIS: 3600000 becomes 3600000000000 ns, which prints as 01:00.
                LogicalTypeAnnotation.TimeUnit timeUnit =
                        ((LogicalTypeAnnotation.TimeLogicalTypeAnnotation) logicalType).getUnit();
                String time = null;
                // MILLIS is stored as a 32-bit integer and the other units as 64-bit, but
                // ofNanoOfDay throws for a value outside one day.
                long value = timeUnit == LogicalTypeAnnotation.TimeUnit.MILLIS
                        ? group.getInteger(colIdx, arrIdx) : group.getLong(colIdx, arrIdx);
                switch (timeUnit) {
                    case MILLIS:
                        time = LocalTime.ofNanoOfDay(TimeUnit.MILLISECONDS.toNanos(value)).toString();
                        break;
                    case MICROS:
                        time = LocalTime.ofNanoOfDay(TimeUnit.MICROSECONDS.toNanos(value)).toString();
                        break;
                    case NANOS:
                        time = LocalTime.ofNanoOfDay(value).toString();
                        break;
                }
                writer.writeString(time);
            } else if (logicalType instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) {
                LogicalTypeAnnotation.TimeUnit timeUnit =
                        ((LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) logicalType).getUnit();
                String time = null;
                // Timestamps are read as a long for every unit and taken as UTC. Example for
                // MILLIS: -1 gives floorDiv -1 s and floorMod 999, so 999000000 ns, printed as
                // 1969-12-31T23:59:59.999.
                long value = group.getLong(colIdx, arrIdx);
                // floor division keeps the nano part non-negative for instants before 1970
                switch (timeUnit) {
                    case MILLIS:
                        // The int cast comes before the multiply, which still fits in int because
                        // the remainder is at most 999.
                        time = LocalDateTime.ofEpochSecond(Math.floorDiv(value, 1000L),
                                (int) Math.floorMod(value, 1000L) * 1000000, ZoneOffset.UTC)
                                .toString();
                        break;
                    case MICROS:
                        time =
                                LocalDateTime.ofEpochSecond(Math.floorDiv(value, 1000000L),
                                        (int) (Math.floorMod(value, 1000000L) * 1000),
                                        ZoneOffset.UTC)
                                        .toString();
                        break;
                    case NANOS:
                        time =
                                LocalDateTime.ofEpochSecond(Math.floorDiv(value, 1000000000L),
                                        (int) Math.floorMod(value, 1000000000L), ZoneOffset.UTC)
                                        .toString();
                        break;
                }
                writer.writeString(time);
            } else if (logicalType instanceof LogicalTypeAnnotation.BsonLogicalTypeAnnotation) {
                // BSON is written as lowercase hex of its raw bytes and is not parsed.
                String hex = Hex.encodeHexString(group.getBinary(colIdx, arrIdx).getBytes());
                writer.writeString(hex);
            } else if (logicalType instanceof LogicalTypeAnnotation.MapLogicalTypeAnnotation) {
                printMap(writer, group.getGroup(colIdx, arrIdx));
            } else if (logicalType instanceof LogicalTypeAnnotation.ListLogicalTypeAnnotation) {
                printList(writer, group.getGroup(colIdx, arrIdx));
            } else if (logicalType instanceof LogicalTypeAnnotation.JsonLogicalTypeAnnotation) {
                // JSON-annotated text is written as a JSON string, not embedded as raw JSON.
                writer.writeString(group.getString(colIdx, arrIdx));
            } else {
                // Any other annotation, such as a string one, is read as text; String.valueOf
                // turns a null result into the text "null".
                String s = String.valueOf(group.getString(colIdx, arrIdx));
                writer.writeString(s);
            }

            return;
        }
        // Groups without an annotation are written as objects.
        if (type instanceof GroupType) {
            printStruct(writer, group.getGroup(colIdx, arrIdx));
        } else if (type.isPrimitive()) {
            switch (type.asPrimitiveType().getPrimitiveTypeName()) {
                case INT32:
                    int intValue = group.getInteger(colIdx, arrIdx);
                    writer.writeNumber(intValue);
                    break;
                case INT64:
                    long longValue = group.getLong(colIdx, arrIdx);
                    writer.writeNumber(longValue);
                    break;
                // INT96 has no number form here, so its 12 raw bytes are written as hex.
                case INT96: {
                    byte[] bytes = group.getBinary(colIdx, arrIdx).getBytes();
                    String hex = Hex.encodeHexString(bytes);
                    writer.writeString(hex);
                    break;
                }
                case BOOLEAN:
                    boolean booleanValue = group.getBoolean(colIdx, arrIdx);
                    writer.writeBoolean(booleanValue);
                    break;
                case FLOAT:
                    float floatValue = group.getFloat(colIdx, arrIdx);
                    writer.writeNumber(floatValue);
                    break;
                case DOUBLE:
                    double doubleValue = group.getDouble(colIdx, arrIdx);
                    writer.writeNumber(doubleValue);
                    break;
                // The remaining types, BINARY and FIXED_LEN_BYTE_ARRAY without an annotation, are
                // written as hex of their bytes.
                default:
                    String hex = Hex.encodeHexString(group.getBinary(colIdx, arrIdx).getBytes());
                    writer.writeString(hex);
            }
        }
    }
}
