/*
 * Writes seven two-column rows through a rolling writer from FileWriterManager into a fresh JUnit
 * temp directory. It covers several formats and compressors. The tests then check the piece names,
 * merge the pieces with FileMergeTask where the format allows it, and read the ids back. ORC,
 * Parquet and Avro have their own readers; the text formats use a decompressing reader. The
 * helpers write, merge, fileNames, readIds and text all work on the shared dir field. Each test
 * calls write first and may call merge after it.
 */
package com.veldevel.tools.loaddump.dumper.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.compress.Compressor;
import com.veldevel.tools.loaddump.compress.CompressorFactory;
import com.veldevel.tools.loaddump.dumper.task.record.FileMergeTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.apache.orc.RecordReader;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FileWriterManagerTest {

    /**
     * With a limit of 3 rows, seven rows roll into pieces of 3, 3 and 1 rows, which gives three
     * files.
     */
    private static final int ROWS = 7;

    /**
     * JUnit makes a new directory for each test method, so file listings never see another test's
     * output.
     */
    @TempDir
    Path dir;

    /**
     * Seven rows rolled every 3 rows (ROW) or every 3 rows' worth of bytes (MB), then merged as
     * RecordFileDumper does: only ORC, PAR and uncompressed flat files.
     */
    @ParameterizedTest
    @CsvSource({"CSV,none,ROW", "CSV,zstd,MB", "SQL,gzip,ROW", "SQL,none,MB", "CUT,snappy,ROW",
            "ORC,none,ROW", "ORC,zlib,ROW", "PAR,snappy,ROW", "AVRO,zstd,ROW", "AVRO,none,ROW"})
    void rollsThenMergesAndReadsBack(DataFormat format, String algo, String unit) throws Exception {
        Compressor compressor = CompressorFactory.getCompressor(algo, 3);
        // Binary formats get no compressor suffix; text formats get one, e.g. CSV with zstd gives
        // ".csv" plus the zstd suffix.
        String suffix = format.getFileSuffixes().get(0)
                + (format.isBinary() ? "" : compressor.getCompressSuffix());
        // by size: the bytes of 3 rows (all rows are of one length)
        long limit = "ROW".equals(unit) ? 3 : 3 * row(format, 1).toString().length();
        // The writer is kept because merge needs its map of piece metadata.
        AbstractRollingFileWriterV2 writer = write(format, compressor, unit, limit);
        // The first piece has no number, and later ones are numbered from 0. fileNames orders them
        // by length first, so "t.csv" comes before "t.0.csv".
        assertEquals(Arrays.asList("t" + suffix, "t.0" + suffix, "t.1" + suffix), fileNames());

        // A merge is expected only for ORC and PAR among binary formats, and only for uncompressed
        // text. For example, CSV,zstd and both AVRO cases stay as three pieces, while ORC,zlib and
        // SQL,none merge.
        boolean merged = format.isBinary() ? format != DataFormat.AVRO : "none".equals(algo);
        if (merged) {
            merge(format, writer);
            assertEquals(Collections.singletonList("t" + suffix), fileNames());
        }
        // Pieces that were not merged are read in fileNames order (t, t.0, t.1), which is write
        // order, so their ids come out ascending without sorting.
        List<String> ids = new ArrayList<>();
        for (String name : fileNames()) {
            ids.addAll(readIds(format, compressor, dir.resolve(name).toFile()));
        }
        if (merged) {
            // the writer hands its pieces to the merge in no set order
            Collections.sort(ids);
        }
        // Sorting works here as strings because every id is a single digit.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7"), ids);
    }

    @Test
    void csvPiecesEachStartWithTheHeaderAndTheMergedFileOnce() throws Exception {
        // With 3 rows per piece and no compression, the pieces can be compared as plain text.
        AbstractRollingFileWriterV2 writer = write(DataFormat.CSV, CompressorFactory.getCompressor("none", 0),
                "ROW", 3);
        // The second piece holds rows 4–6 and still starts with the header, so every piece repeats
        // it.
        assertEquals("id,name\n4,n4\n5,n5\n6,n6\n", text(dir.resolve("t.0.csv").toFile(), null));
        merge(DataFormat.CSV, writer);
        String merged = text(dir.resolve("t.csv").toFile(), null);
        // Equal first and last positions of "id," prove that the header appears exactly once after
        // the merge.
        assertTrue(merged.startsWith("id,name\n") && merged.indexOf("id,") == merged.lastIndexOf("id,"), merged);
        // 8 lines are 1 header plus 7 rows; split drops the trailing empty string after the last
        // newline.
        assertEquals(8, merged.split("\n").length);
    }

    @Test
    void parquetKeepsAnUnsignedIntAboveTheSignedRange() throws Exception {
        Map<String, DataType> columns = new LinkedHashMap<>();
        // 4294967295 is 2^32−1, above Integer.MAX_VALUE (2147483647), so an unsigned int must be
        // kept as a 64-bit value.
        columns.put("id", new DataType("int unsigned", Collections.emptyList()));
        // A block of 10 rows with a single row means there is one file, so fileNames().get(0) is
        // that file.
        AbstractRollingFileWriterV2 writer = FileWriterManager.builder().filePath(dir.toString())
                .fileSuffix(DataFormat.PAR.getFileSuffixes().get(0)).fileEncoding("UTF-8").dataFormat(DataFormat.PAR)
                .blockSizeUnit("ROW").blockSize(10).commitSize(2).storageConfig(StorageConfig.create(dir.toString())
                        .withCompress(CompressorFactory.getCompressor("none", 0))).build()
                .getFileWriter("t", columns, 1);
        writer.write(new String[] {"4294967295"});
        // The file is read only after markDone.
        writer.markDone();
        org.apache.hadoop.fs.Path path = new org.apache.hadoop.fs.Path(dir.resolve(fileNames().get(0)).toString());
        try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), path).build()) {
            // Field 0, first value of the first record.
            assertEquals(4294967295L, reader.read().getLong(0, 0));
        }
    }

    /**
     * Runs the merge on the calling thread through run() and fails with the task's own error
     * message if the merge did not succeed. The file name and suffix come from the format, the
     * same way write builds them.
     */
    private void merge(DataFormat format, AbstractRollingFileWriterV2 writer) throws Exception {
        FileMergeTask mergeTask = new FileMergeTask("t", 0L, 10, new AtomicBoolean(true), "UTF-8", 1,
                dir.toString(), format, format.getFileSuffixes().get(0));
        // This hands over every piece the writer recorded; the map's value order is the order the
        // merge receives them.
        mergeTask.addPendingFile(new ArrayList<>(writer.getFileName2MetaInfo().values()));
        mergeTask.run();
        assertTrue(mergeTask.isSuccess(), mergeTask.getErrorMsg());
    }

    @Test
    void sqlFilesCommitEveryCommitSizeRowsAndAtEachRoll() throws Exception {
        Compressor gzip = CompressorFactory.getCompressor("gzip", 0);
        // The write helper uses commit size 2, so commits fall after every second row and at each
        // roll.
        write(DataFormat.SQL, gzip, "ROW", 3);
        String first = text(dir.resolve("t.sql.gz").toFile(), gzip);
        // Trace of the first piece: rows 1 and 2, then a commit at commit size 2, then row 3 and a
        // commit at the roll. Windows line endings are normalised before comparing.
        assertEquals(sql(1) + sql(2) + "commit;\n" + sql(3) + "commit;\n", first.replace("\r\n", "\n"));
        // The last piece holds only row 7, and no commit line is expected after it.
        assertEquals(sql(7), text(dir.resolve("t.1.sql.gz").toFile(), gzip));
    }

    /**
     * Builds a manager with commit size 2 and columns id int and name varchar(10). It writes rows
     * 1..ROWS, then calls markDone, so every file is complete when the method returns.
     */
    private AbstractRollingFileWriterV2 write(DataFormat format, Compressor compressor, String unit, long limit)
            throws Exception {
        Map<String, DataType> columns = new LinkedHashMap<>();
        columns.put("id", new DataType("int", Collections.emptyList()));
        columns.put("name", new DataType("varchar", Collections.singletonList("10")));
        FileWriterManager manager = FileWriterManager.builder().filePath(dir.toString())
                .fileSuffix(format.getFileSuffixes().get(0)).fileEncoding("UTF-8").dataFormat(format)
                .blockSizeUnit(unit).blockSize(limit).commitSize(2)
                .storageConfig(StorageConfig.create(dir.toString()).withCompress(compressor)).build();
        AbstractRollingFileWriterV2 writer = manager.getFileWriter("t", columns, 1);
        // Only the CSV writer gets a header, so readIds skips "id," lines only for CSV output.
        if (writer instanceof CsvWriter) {
            ((CsvWriter) writer).setCsvHeader("id,name\n");
        }
        for (int i = 1; i <= ROWS; i++) {
            writer.write(row(format, i));
        }
        writer.markDone();
        return writer;
    }

    private static String sql(int i) {
        return "INSERT INTO t VALUES (" + i + ",'n" + i + "');\n";
    }

    /**
     * Text formats get a ready-made line, and the others get a String[] of column values. Because
     * i is one digit, every row of a format has the same length. For CSV "1,n1\n" is 5 characters,
     * so the byte limit is 15.
     */
    private static Object row(DataFormat format, int i) {
        switch (format) {
            case CSV:
                return i + ",n" + i + "\n";
            case SQL:
                return sql(i);
            case CUT:
                return i + "|n" + i + "\n";
            default:
                return new String[] {String.valueOf(i), "n" + i};
        }
    }

    /**
     * Hides dot-prefixed files and sorts by length, then by name, giving t, t.0, t.1 for any
     * suffix.
     */
    private List<String> fileNames() {
        return Arrays.stream(dir.toFile().list()).filter(n -> !n.startsWith(".")).sorted(
                (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b))
                .collect(Collectors.toList());
    }

    /**
     * A null compressor means the file is read as raw UTF-8 with no decompression.
     */
    private static String text(File file, Compressor compressor) throws Exception {
        try (InputStream in = compressor == null ? new FileInputStream(file)
                : compressor.decompress(new FileInputStream(file))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Besides the ids, ORC and Parquet rows are checked to have name equal to "n" plus the id.
     */
    private static List<String> readIds(DataFormat format, Compressor compressor, File file) throws Exception {
        List<String> ids = new ArrayList<>();
        org.apache.hadoop.fs.Path path = new org.apache.hadoop.fs.Path(file.getPath());
        switch (format) {
            case ORC:
                try (Reader reader = OrcFile.createReader(path, OrcFile.readerOptions(new Configuration()));
                     RecordReader rows = reader.rows()) {
                    // The batch follows the file's schema: column 0 is the id as longs and column
                    // 1 is the name as bytes.
                    VectorizedRowBatch batch = reader.getSchema().createRowBatch();
                    while (rows.nextBatch(batch)) {
                        for (int r = 0; r < batch.size; r++) {
                            assertEquals("n" + ((LongColumnVector) batch.cols[0]).vector[r],
                                    ((BytesColumnVector) batch.cols[1]).toString(r));
                            ids.add(String.valueOf(((LongColumnVector) batch.cols[0]).vector[r]));
                        }
                    }
                }
                return ids;
            case PAR:
                try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), path).build()) {
                    // read() returns null after the last record, which ends the loop.
                    for (Group g = reader.read(); g != null; g = reader.read()) {
                        assertEquals("n" + g.getInteger(0, 0), g.getString(1, 0));
                        ids.add(String.valueOf(g.getInteger(0, 0)));
                    }
                }
                return ids;
            case AVRO:
                try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file, new GenericDatumReader<>())) {
                    reader.forEach(r -> ids.add(r.get("id").toString()));
                }
                return ids;
            default:
                // Text pieces skip the CSV header and SQL commit lines. The regex keeps the first
                // run of digits, e.g. "INSERT INTO t VALUES (4,'n4');" → "4" and "4|n4" → "4".
                for (String line : text(file, compressor).split("\n")) {
                    if (!line.startsWith("id,") && !line.startsWith("commit;")) {
                        ids.add(line.replaceAll("^\\D*(\\d+).*$", "$1"));
                    }
                }
                return ids;
        }
    }
}
