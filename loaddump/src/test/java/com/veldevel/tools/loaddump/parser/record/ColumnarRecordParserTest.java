/*
 * Writes small ORC, Parquet and Avro files into a JUnit temporary directory with each format's own
 * writer. It then reads them back through the project's record parsers and compares every row as a
 * list of strings, with null where a value is missing. readAll drains a parser's iterator inside
 * try-with-resources, so each parser is read once and then closed. The ORC test also reads each
 * stripe by its byte range and checks that the ranges together return every row once. The Parquet
 * tests cover logical types and a nested group rendered as JSON, and the Avro test appends a hive
 * partition column after the file's own fields.
 */
package com.veldevel.tools.loaddump.parser.record;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.record.avro.AvroRecordParser;
import com.veldevel.tools.loaddump.parser.record.orc.OrcRecordParserV2;
import com.veldevel.tools.loaddump.parser.record.par.ParquetRecordParserV2;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DecimalColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.apache.orc.StripeInformation;
import org.apache.orc.TypeDescription;
import org.apache.orc.Writer;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ORC, Parquet and Avro files written with their libraries and read back as records of strings.
 */
class ColumnarRecordParserTest {

    @TempDir
    java.nio.file.Path dir;

    /**
     * One Hadoop configuration shared by the writers, the readers and the parsers in a test. The
     * paths are file URIs under the temporary directory, so they resolve to the local file system.
     */
    private final Configuration conf = new Configuration();

    private static List<List<Object>> readAll(AbstractRecordParser parser) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        // The parser is closed even if iteration throws. Each record's values are taken with
        // getValues while the parser is still open.
        try (AbstractRecordParser p = parser) {
            p.iterator().forEachRemaining(r -> rows.add(r.getValues()));
        }
        return rows;
    }

    private static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }

    /** Two stripes of two rows; the second stripe's flag is true on both rows. */
    private Path writeOrc() throws Exception {
        // Resolving under the temporary directory and converting to a URI gives a file: path, so
        // the ORC writer writes locally.
        Path path = new Path(dir.resolve("t.orc").toUri());
        TypeDescription schema =
                TypeDescription.fromString("struct<id:int,name:string,price:decimal(10,2),flag:boolean,d:date>");
        try (Writer writer = OrcFile.createWriter(path, OrcFile.writerOptions(conf).setSchema(schema))) {
            VectorizedRowBatch batch = schema.createRowBatch();
            // One batch is reused for all four rows. Rows 1 and 2 fill it, it is written and
            // reset, then rows 3 and 4 fill it again, so r is 0 or 1 each time. The flag
            // expression gives 1 for i = 1, 3 and 4 and 0 for i = 2.
            for (int i = 1; i <= 4; i++) {
                int r = batch.size++;
                ((LongColumnVector) batch.cols[0]).vector[r] = i;
                ((BytesColumnVector) batch.cols[1]).setVal(r, ("n" + i).getBytes(StandardCharsets.UTF_8));
                ((DecimalColumnVector) batch.cols[2]).set(r, HiveDecimal.create(new BigDecimal(i + ".50")));
                ((LongColumnVector) batch.cols[3]).vector[r] = i > 2 || i == 1 ? 1 : 0;
                ((LongColumnVector) batch.cols[4]).vector[r] = LocalDate.of(2024, 1, i).toEpochDay();
                // Row 2's name is null. noNulls has to be cleared or isNull is not consulted, and
                // batch.reset restores noNulls for the next batch.
                if (i == 2) {
                    batch.cols[1].noNulls = false;
                    batch.cols[1].isNull[r] = true;
                }
                // Every second row flushes the batch: i = 2 writes rows 1 and 2, and i = 4 writes
                // rows 3 and 4.
                if (i % 2 == 0) {
                    writer.addRowBatch(batch);
                    batch.reset();
                    // Ends the stripe, so the file has two.
                    writer.writeIntermediateFooter();
                }
            }
        }
        return path;
    }

    @Test
    void readsOrcRowsAndEachStripeRangeOnce() throws Exception {
        Path path = writeOrc();
        // The expected strings show the int as digits, decimal(10,2) keeping two places (1.50),
        // the boolean as 1 or 0, the epoch-day date as ISO text, and row 2's null name as null.
        List<List<Object>> all = Arrays.asList(
                row("1", "n1", "1.50", "1", "2024-01-01"), row("2", null, "2.50", "0", "2024-01-02"),
                row("3", "n3", "3.50", "1", "2024-01-03"), row("4", "n4", "4.50", "1", "2024-01-04"));
        // A whole-file read first checks that the field names come from the ORC struct, in its
        // order.
        OrcRecordParserV2 whole = OrcRecordParserV2.parse(path.toUri(), conf);
        assertEquals(Arrays.asList("id", "name", "price", "flag", "d"), whole.getFieldNameList());
        assertEquals(all, readAll(whole));

        List<StripeInformation> stripes;
        // Stripe offsets and lengths come from ORC's own reader, so each range passed below covers
        // exactly one stripe.
        try (Reader reader = OrcFile.createReader(path, OrcFile.readerOptions(conf))) {
            stripes = reader.getStripes();
        }
        assertEquals(2, stripes.size());
        List<List<Object>> split = new ArrayList<>();
        for (StripeInformation stripe : stripes) {
            // One parser is built per stripe range. Their rows concatenated must equal the
            // whole-file read, with no row lost or repeated across the boundary.
            split.addAll(readAll(new OrcRecordParserV2.Builder().withUri(path.toUri()).withConf(conf)
                    .withRange(stripe.getOffset(), stripe.getLength()).build()));
        }
        assertEquals(all, split);
    }

    @Test
    void readsParquetLogicalTypes() throws Exception {
        // Declares one column per logical type the parser must render. Every column except id is
        // optional, so the second row can leave them unset.
        MessageType schema = MessageTypeParser.parseMessageType("message t {"
                + " required int32 id; optional binary name (UTF8);"
                + " optional binary amount (DECIMAL(9,2)); optional int64 big (DECIMAL(18,3));"
                + " optional int32 d (DATE); optional int64 ts (TIMESTAMP(MICROS,true));"
                + " optional int32 t (TIME(MILLIS,true)); optional int96 legacy;"
                + " optional int32 small (UINT_8); }");
        Path path = new Path(dir.resolve("t.parquet").toUri());
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(path).withType(schema).withConf(conf).build()) {
            // amount holds the unscaled bytes of -1234 at scale 2, which reads as -12.34. big is
            // 1234567 at scale 3, which reads as 1234.567. ts of -1 microsecond reads as
            // 1969-12-31T23:59:59.999999. t of 3723000 ms is 1 h 2 min 3 s, which reads as
            // 01:02:03. legacy is the int96 for Julian day 2440589 plus 1000 ns, which reads as
            // 1970-01-02T00:00:00.000001. small, a UINT_8 of 200, reads as 200.
            writer.write(factory.newGroup().append("id", 1).append("name", "a")
                    .append("amount", Binary.fromConstantByteArray(new BigDecimal("-12.34").unscaledValue().toByteArray()))
                    .append("big", 1234567L)
                    .append("d", (int) LocalDate.of(2024, 2, 29).toEpochDay())
                    .append("ts", -1L)
                    .append("t", 3723000)
                    .append("legacy", new NanoTime(2440589, 1000L).toBinary())
                    .append("small", 200));
            // The second row sets only the required id, so all eight optional columns read back as
            // null.
            writer.write(factory.newGroup().append("id", 2));
        }
        ParquetRecordParserV2 parser = ParquetRecordParserV2.parse(path.toUri(), conf);
        assertEquals(9, parser.getFieldNameList().size());
        assertEquals(Arrays.asList(
                row("1", "a", "-12.34", "1234.567", "2024-02-29", "1969-12-31T23:59:59.999999", "01:02:03",
                        "1970-01-02T00:00:00.000001", "200"),
                row("2", null, null, null, null, null, null, null, null)), readAll(parser));
    }

    @Test
    void readsParquetNestedIntDecimalMillisTimeAndJson() throws Exception {
        // A nested group g holding an int32-backed decimal, a millisecond time and a JSON string.
        MessageType schema = MessageTypeParser.parseMessageType("message t { required int32 id;"
                + " optional group g { optional int32 dec (DECIMAL(5,2)); optional int32 t (TIME(MILLIS,true));"
                + " optional binary j (JSON); } }");
        Path path = new Path(dir.resolve("nested.parquet").toUri());
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(path).withType(schema).withConf(conf).build()) {
            Group group = factory.newGroup().append("id", 1);
            // dec 1234 at scale 2 reads as 12.34. The whole group becomes one JSON object string,
            // with t as a quoted time text and j's JSON kept as an escaped string value.
            group.addGroup("g").append("dec", 1234).append("t", 3723000).append("j", "{\"k\":1}");
            writer.write(group);
        }
        assertEquals(Collections.singletonList(row("1", "{\"dec\":12.34,\"t\":\"01:02:03\",\"j\":\"{\\\"k\\\":1}\"}")),
                readAll(ParquetRecordParserV2.parse(path.toUri(), conf)));
    }

    @Test
    void readsAvroNullableLogicalTypesAndAppendsExtraColumns() throws Exception {
        // A decimal(9,2) on bytes and a date on int. Both are used as optional types, so the
        // second record can leave them null.
        Schema decimal = LogicalTypes.decimal(9, 2).addToSchema(Schema.create(Schema.Type.BYTES));
        Schema date = LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
        Schema schema = SchemaBuilder.record("t").fields()
                .requiredLong("id")
                .name("amount").type().optional().type(decimal)
                .name("d").type().optional().type(date)
                .optionalBytes("raw")
                .endRecord();
        java.nio.file.Path file = dir.resolve("t.avro");
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(schema))) {
            writer.create(schema, file.toFile());
            GenericRecord record = new GenericData.Record(schema);
            record.put("id", 7L);
            // DecimalConversion encodes 3.25 as the unscaled value 325 in bytes for scale 2, and
            // it reads back as 3.25.
            record.put("amount", new Conversions.DecimalConversion().toBytes(new BigDecimal("3.25"), decimal,
                    decimal.getLogicalType()));
            record.put("d", (int) LocalDate.of(2023, 12, 31).toEpochDay());
            // The two raw bytes 0x0a and 0xff are expected back as the lowercase hex text 0aff.
            record.put("raw", ByteBuffer.wrap(new byte[] {0x0a, (byte) 0xff}));
            writer.append(record);
            // Only the required id is set. amount, d and raw stay null, and the parser reports
            // them as null.
            GenericRecord empty = new GenericData.Record(schema);
            empty.put("id", 8L);
            writer.append(empty);
        }
        AvroRecordParser parser = AvroRecordParser.parse(FileSystem.getLocal(conf), file.toString());
        // Auto column mapping with a hive directory "dt=2024": the file's names, then dt.
        parser.initFieldIndexMapAndExtraColumnsNameAndValue(true, false, Collections.singletonList("dt"),
                Collections.singletonList("2024"), true, Arrays.asList("id", "dt", "other"));
        // The names are the file's four fields followed by dt, which is at index 4. The table
        // column other does not appear.
        assertEquals(Arrays.asList("id", "amount", "d", "raw", "dt"), parser.getFieldNameList());
        assertEquals(Integer.valueOf(4), parser.getFieldIndexMapping().get("dt"));
        // The partition value 2024 is appended to each row, including the one whose optional
        // fields are all null.
        assertEquals(Arrays.asList(row("7", "3.25", "2023-12-31", "0aff", "2024"), row("8", null, null, null, "2024")),
                readAll(parser));
    }
}
