package com.veldevel.tools.loaddump.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.compress.CompressAlgo;
import com.veldevel.tools.loaddump.compress.CompressorFactory;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.parser.record.AbstractRecordParser;
import com.veldevel.tools.loaddump.resource.ResourceV2;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.OrcFile;
import org.apache.orc.TypeDescription;
import org.apache.orc.Writer;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Each data format loaded from a local file as the loader does it: the file split into chunks as
 * AbstractRecordFileLoader splits it, and every chunk read through SubFile.createRecordParser.
 */
class SubFileTest {

    /**
     * Every format holds these three rows; values are compared as strings.
     */
    private static final List<List<String>> ROWS =
            Arrays.asList(Arrays.asList("1", "aa"), Arrays.asList("2", "bb"), Arrays.asList("3", "cc"));

    @TempDir
    java.nio.file.Path dir;

    @ParameterizedTest
    @EnumSource(value = DataFormat.class, names = {"CSV", "CUT", "SQL", "POS", "ORC", "PAR", "AVRO"})
    void everyChunkOfEveryFormatGivesTheTableRowsOnce(DataFormat format) throws Exception {
        // The options as the command line parser sets them for --csv/--cut/... --skip-header
        // --column-splitter '|@|' --thread 2 -D s; the table metadata as the server would return it.
        LoadParameter parameter = new LoadParameter();
        parameter.setDataFormat(format);
        parameter.setDatabaseName("s");
        // Only the SQL file has no header line.
        parameter.setSkipHeader(format != DataFormat.SQL);
        // The CUT file is written with this splitter.
        parameter.setColumnSplitter("|@|");
        // Two threads let the ORC file split into two sub-files.
        parameter.setThreads(2);
        // CSV keeps its default line separator and escape character.
        if (format != DataFormat.CSV) {
            parameter.setLineSeparator(System.lineSeparator());
            parameter.setEscapeCharacter('\\');
        }
        // With no compression, files are read exactly as they were written.
        StorageConfig storage = StorageConfig.create(dir.toString())
                .withCompress(CompressorFactory.getCompressor(CompressAlgo.NONE, 0));
        parameter.setStorageConfig(storage);
        Map<String, ColumnInfo> columns = new LinkedHashMap<>();
        // The column positions 0 and 1 follow the order of the fields in the files.
        columns.put("id", new ColumnInfo("id", new DataType("INT", Collections.emptyList()), 0));
        columns.put("name", new ColumnInfo("name", new DataType("VARCHAR", Collections.emptyList()), 1));
        Database database = new Database("s");
        database.setServerMode(ServerMode.MYSQL);
        database.getTableInfoMap().put("t", new TableInfo(ServerMode.MYSQL, "s", "t", columns,
                new LinkedHashMap<>(), new HashMap<>(), false));
        parameter.setDatabase(database);

        // Each format gets its own file, e.g. t.csv or t.par.
        java.nio.file.Path file = dir.resolve("t." + format.name().toLowerCase());
        List<Object> expected = new ArrayList<>(ROWS);
        switch (format) {
            case CSV:
                // The quoted 'aa' must come back as aa, without its quotes.
                write(file, "id,name\n1,'aa'\n2,bb\n3,cc\n");
                break;
            case CUT:
                write(file, "id|@|name\n1|@|aa\n2|@|bb\n3|@|cc\n");
                break;
            case POS:
                // A header wider than the records, then id, a filler and name at fixed positions.
                write(file, "ID FILLER NAME\n1--aa\n2--bb\n3--cc\n");
                java.nio.file.Path ctl = Files.createDirectories(dir.resolve("ctl"));
                // Positions are 1-based and inclusive: 1:1 gives "1", 2:3 the filler "--", and 4:5
                // "aa". The filler does not appear among the field names.
                write(ctl.resolve("t.ctrl"), "( id position(1:1), _FILLER position(2:3), name position(4:5) )");
                parameter.setControlManager(ControlManager.parse(ctl.toFile(), "s", Collections.singleton("t"),
                        ServerMode.MYSQL));
                break;
            case SQL:
                expected.clear();
                StringBuilder sql = new StringBuilder();
                for (List<String> row : ROWS) {
                    // The expected record is the statement without its ";" and line break.
                    String insert = "INSERT INTO t (id,name) VALUES (" + row.get(0) + ",'" + row.get(1) + "')";
                    sql.append(insert).append(";\n");
                    expected.add(insert);
                }
                write(file, sql.toString());
                break;
            case ORC:
                writeOrc(file);
                break;
            case PAR:
                writeParquet(file);
                break;
            default:
                writeAvro(file);
        }

        ResourceV2 resource = new ResourceV2(storage, "TABLE", "t", new Path(file.toString()), Files.size(file));
        // With 10-byte blocks the text files split into several chunks; the CSV file, for example,
        // is 8 + 7 + 5 + 5 = 25 bytes.
        List<SubFile> subFiles = split(parameter, resource, 10);
        // Parquet and Avro always stay as one sub-file.
        assertTrue(subFiles.size() > 1 || format == DataFormat.PAR || format == DataFormat.AVRO);
        List<Object> records = new ArrayList<>();
        for (SubFile subFile : subFiles) {
            // Each sub-file is closed together with its parser before the next one is read.
            try (SubFile s = subFile; AbstractRecordParser parser = s.createRecordParser(parameter)) {
                // SQL records are compared by their original text, all others by their values.
                parser.forEach(r -> records.add(format == DataFormat.SQL ? r.getOriginContent() : r.getValues()));
                if (format != DataFormat.SQL) {
                    // Every chunk, not only the first, must report the header's field names.
                    assertEquals(Arrays.asList("id", "name"), parser.getFieldNameList());
                }
            }
        }
        // The order counts: chunks are read in file order, and no row may be lost or repeated at a
        // chunk border.
        assertEquals(expected, records);
    }

    /** As AbstractRecordFileLoader.splitLargeSubFile; Parquet and Avro files stay whole. */
    private static List<SubFile> split(LoadParameter parameter, ResourceV2 resource, long blockSize) throws Exception {
        switch (parameter.getDataFormat()) {
            case CSV:
                return FileUtils.splitCsvFileUnsafely(resource, blockSize,
                        parameter.initCsvFormatMap().get(resource.getObjectName()));
            case SQL:
                return FileUtils.splitSqlFile(resource, blockSize, ServerMode.MYSQL);
            case CUT:
            case POS:
                // Only CUT gets the escape character; POS gets none.
                return FileUtils.splitTxtFileUnsafely(resource, blockSize, parameter.getDataFormat(),
                        parameter.isSkipHeader(), false, parameter.getLineSeparator(),
                        parameter.getDataFormat() == DataFormat.CUT ? parameter.getEscapeCharacter() : null);
            case ORC:
                return FileUtils.splitOrcFile(resource, parameter);
            default:
                return Collections.singletonList(
                        new SubFile(resource, 0, 0, resource.getTotalSize(), parameter.getDataFormat()));
        }
    }

    private static void write(java.nio.file.Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** One stripe per row, so two threads split the file into two sub-files. */
    private static void writeOrc(java.nio.file.Path file) throws Exception {
        TypeDescription schema = TypeDescription.fromString("struct<id:int,name:string>");
        try (Writer writer = OrcFile.createWriter(new Path(file.toString()),
                OrcFile.writerOptions(new Configuration()).setSchema(schema))) {
            VectorizedRowBatch batch = schema.createRowBatch();
            // Each row is written as its own batch, at index 0 with size 1.
            for (List<String> row : ROWS) {
                ((LongColumnVector) batch.cols[0]).vector[0] = Long.parseLong(row.get(0));
                ((BytesColumnVector) batch.cols[1]).setVal(0, row.get(1).getBytes(StandardCharsets.UTF_8));
                batch.size = 1;
                writer.addRowBatch(batch);
                batch.reset();
                // The footer ends the current stripe, so each row gets a stripe of its own;
                // without it, all three rows would share a single stripe.
                writer.writeIntermediateFooter();
            }
        }
    }

    private static void writeParquet(java.nio.file.Path file) throws Exception {
        MessageType schema = MessageTypeParser.parseMessageType(
                "message t { required int32 id; required binary name (UTF8); }");
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new Path(file.toUri())).withType(schema)
                .build()) {
            for (List<String> row : ROWS) {
                writer.write(factory.newGroup().append("id", Integer.parseInt(row.get(0))).append("name", row.get(1)));
            }
        }
    }

    private static void writeAvro(java.nio.file.Path file) throws Exception {
        Schema schema = SchemaBuilder.record("t").fields().requiredInt("id").requiredString("name").endRecord();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(schema))) {
            // create must come before the first append.
            writer.create(schema, file.toFile());
            for (List<String> row : ROWS) {
                GenericRecord record = new GenericData.Record(schema);
                record.put("id", Integer.parseInt(row.get(0)));
                record.put("name", row.get(1));
                writer.append(record);
            }
        }
    }
}
