/*
 * Reads an ORC file one vectorized batch at a time and turns each row into a Record of strings,
 * one per top-level column. The Builder opens the file, reads its schema and footer column
 * statistics, and can narrow the read to a byte range. The constructor then builds one value
 * getter per column, chosen by the column's category and by whether the statistics report nulls.
 * extractRecord moves rowIdx through the shared batch and refills the batch from the RecordReader
 * once every row in it has been returned. It returns null when no batch is left, and close
 * releases the batch, the row reader and the file reader.
 */
package com.veldevel.tools.loaddump.parser.record.orc;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.record.AbstractColumnOrientedParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DateColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.Decimal64ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DecimalColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.TimestampColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.ColumnStatistics;
import org.apache.orc.OrcConf;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.apache.orc.RecordReader;
import org.apache.orc.TypeDescription;

/**
 * An orc file parser for extracting records. Rows are read batch by batch.
 */
public class OrcRecordParserV2 extends AbstractColumnOrientedParser {

    /**
     * File reader, kept so that close can release it after the row reader.
     */
    private final Reader reader;
    /**
     * Row reader that refills batch, positioned by the read options set in Builder.build.
     */
    private final RecordReader recordReader;
    /**
     * Single batch reused for every fetch; its size is the number of rows that are valid after the
     * last nextBatch call.
     */
    private final VectorizedRowBatch batch;
    /**
     * One getter per top-level column, where index i reads batch.cols[i]; the array length sets
     * the number of values in each Record.
     */
    private ColumnValueGetter[] columnValueGetters;
    private final ColumnStatistics[] columnStatistics;
    /**
     * Index of the next row to return from batch; it equals batch.size once the batch is used up.
     */
    private int rowIdx = 0;

    private OrcRecordParserV2(Reader reader, RecordReader recordReader, TypeDescription schema,
            ColumnStatistics[] columnStatistics) {
        this.reader = reader;
        this.recordReader = recordReader;
        // Assigned before initColumnHandlerMap runs, because that method reads the statistics to
        // pick each getter.
        this.columnStatistics = columnStatistics;
        initColumnHandlerMap(schema);
        // The file's field names are the header used by auto column mapping.
        setFieldNameList(schema.getFieldNames());
        // A new batch starts with size 0, so the first extractRecord call fetches rows.
        batch = schema.createRowBatchV2();
    }

    /**
     * Opens the whole file at the URI with the given configuration; a range read needs the Builder
     * directly.
     */
    public static OrcRecordParserV2 parse(URI uri, Configuration conf) throws Exception {
        Preconditions.checkArgument(uri != null, "Input uri is null");
        return new Builder().withUri(uri).withConf(conf).build();
    }

    /**
     * The string is parsed as a URI, so a malformed path throws URISyntaxException before any file
     * is opened.
     */
    public static OrcRecordParserV2 parse(String path, Configuration conf) throws Exception {
        return parse(new URI(path), conf);
    }

    @Override
    public Record extractRecord() throws IOException {
        // Fetches when no batch has been read yet or every row of the current batch was returned.
        // With a batch of 1024 rows, the call after rowIdx reaches 1024 refills the batch and
        // starts again at row 0.
        if (batch.size == 0 || rowIdx == batch.size) {
            // Running out of batches means end of input, which the caller sees as a null Record.
            if (!fetchNextBatch()) {
                return null;
            }
        }
        // Post-increment: this call reads row curIdx and the next call reads the row after it, so
        // the lambda uses this local because rowIdx has already moved on.
        int curIdx = rowIdx++;
        String[] values = new String[columnValueGetters.length];
        // Getter i reads column i of the batch. A repeating vector holds one value for every row
        // at index 0, so that index is used instead of the row index.
        Stream.iterate(0, i -> i + 1).limit(values.length)
                .forEach(
                        i -> values[i] =
                                columnValueGetters[i].getValue(batch.cols[i],
                                        batch.cols[i].isRepeating ? 0 : curIdx));
        return new Record(values);
    }

    /**
     * Resets the batch so that values and per-column flags from the previous fetch do not carry
     * over, and restarts rowIdx at 0. The result is what nextBatch reports about rows being read.
     */
    private boolean fetchNextBatch() throws IOException {
        rowIdx = 0;
        batch.reset();
        return recordReader.nextBatch(batch);
    }

    /**
     * Fills columnValueGetters from the schema's top-level fields, one getter per field in field
     * order. Where the statistics show a column has no nulls, the getter skips the isNull lookup.
     */
    private void initColumnHandlerMap(TypeDescription schema) {
        int colNum = schema.getChildren().size();
        columnValueGetters = new ColumnValueGetter[colNum];
        for (int i = 0; i < colNum; i++) {
            TypeDescription t = schema.getChildren().get(i);
            // statistics index 0 belongs to the root struct
            boolean hasNull = columnStatistics[i + 1].hasNull();
            switch (t.getCategory()) {
                // These are all read into a LongColumnVector; a boolean gives 1 or 0.
                case BOOLEAN:
                case BYTE:
                case SHORT:
                case INT:
                case LONG:
                    // A column with nulls checks isNull first, so a null cell becomes a null value
                    // instead of whatever the long array holds at that slot.
                    if (hasNull) {
                        columnValueGetters[i] = (vec, rowIdx) -> vec.isNull[rowIdx] ? null :
                                String.valueOf(((LongColumnVector) vec).vector[rowIdx]);
                    } else {
                        columnValueGetters[i] =
                                (vec, rowIdx) -> String.valueOf(((LongColumnVector) vec).vector[rowIdx]);
                    }
                    break;
                // Float and double columns both fill a DoubleColumnVector, so a FLOAT value is
                // printed with double's String.valueOf.
                case FLOAT:
                case DOUBLE:
                    if (hasNull) {
                        columnValueGetters[i] = (vec, rowIdx) -> vec.isNull[rowIdx] ? null :
                                String.valueOf(((DoubleColumnVector) vec).vector[rowIdx]);
                    } else {
                        columnValueGetters[i] =
                                (vec, rowIdx) -> String.valueOf(((DoubleColumnVector) vec).vector[rowIdx]);
                    }
                    break;
                case DECIMAL:
                    // The batch reads a precision up to 18 into a Decimal64ColumnVector of unscaled
                    // longs, a larger one into a DecimalColumnVector.
                    if (t.getPrecision() <= TypeDescription.MAX_DECIMAL64_PRECISION) {
                        int scale = t.getScale();
                        columnValueGetters[i] = (vec, rowIdx) -> vec.isNull[rowIdx] ? null
                                : BigDecimal.valueOf(((Decimal64ColumnVector) vec).vector[rowIdx], scale).toPlainString();
                    } else if (hasNull) {
                        columnValueGetters[i] = (vec, rowIdx) -> vec.isNull[rowIdx] ? null
                                : String.valueOf(((DecimalColumnVector) vec).vector[rowIdx]);
                    } else {
                        columnValueGetters[i] =
                                (vec, rowIdx) -> String.valueOf(((DecimalColumnVector) vec).vector[rowIdx]);
                    }
                    break;
                // Date and timestamp getters always check isNull, so the statistics flag is not
                // used for them.
                case DATE:
                    columnValueGetters[i] = (vec, rowIdx) -> vec.isNull[rowIdx] ? null
                            : ((DateColumnVector) vec).formatDate(rowIdx);
                    break;
                case TIMESTAMP:
                    // asScratchTimestamp fills and returns one Timestamp object shared by the
                    // vector, so the string is taken at once, before another row overwrites it.
                    columnValueGetters[i] = (vec, rowIdx) -> vec.isNull[rowIdx] ? null
                            : ((TimestampColumnVector) vec).asScratchTimestamp(rowIdx).toString();
                    break;
                // Every other category is read as a BytesColumnVector (string, char, varchar,
                // binary), so a nested column fails with a ClassCastException on first read.
                default:
                    if (hasNull) {
                        columnValueGetters[i] = (vec, rowIdx) -> vec.isNull[rowIdx] ? null
                                : String.valueOf(((BytesColumnVector) vec).toString(rowIdx));
                    } else {
                        columnValueGetters[i] =
                                (vec, rowIdx) -> String.valueOf(((BytesColumnVector) vec).toString(rowIdx));
                    }
            }
        }
    }

    /**
     * Resets the batch, closes the row reader and marks the parser closed, then closes the file
     * reader and lets the superclass close run.
     */
    @Override
    public void close() throws Exception {
        if (batch != null) {
            batch.reset();
        }
        if (recordReader != null) {
            recordReader.close();
            this.closed = true;
        }
        if (reader != null) {
            reader.close();
        }
        super.close();
    }

    /**
     * Collects the URI, the configuration and an optional byte range; nothing is opened until
     * build.
     */
    public static class Builder {

        private URI uri;
        /**
         * Default configuration used when withConf is not called.
         */
        private Configuration conf = new Configuration();
        /**
         * Byte range of the stripes to read; a negative offset reads the whole file.
         */
        private long offset = -1;
        /**
         * Length of the range, used only when offset is not negative.
         */
        private long length;

        public Builder withUri(URI uri) {
            this.uri = uri;
            return this;
        }

        /**
         * The given object is stored as it is, so the corrupt-data setting made in build is
         * written into the caller's configuration.
         */
        public Builder withConf(Configuration conf) {
            this.conf = conf;
            return this;
        }

        /**
         * Reads only the stripes that start within [offset, offset + length), so the sub-files of
         * one split file each read their own stripes.
         */
        public Builder withRange(long offset, long length) {
            this.offset = offset;
            this.length = length;
            return this;
        }

        public OrcRecordParserV2 build() throws IOException {
            Preconditions.checkArgument(uri != null, "Input uri is null");
            // Turns off skipping of corrupt data, so a damaged file raises an error instead of
            // silently losing rows.
            conf.setBoolean(OrcConf.SKIP_CORRUPT_DATA.getAttribute(), false);
            OrcFile.ReaderOptions options = new OrcFile.ReaderOptions(conf);
            Reader reader = OrcFile.createReader(new Path(uri), options);
            TypeDescription schema = reader.getSchema();
            // Read here and passed to the constructor, which needs the statistics before it builds
            // the getters.
            ColumnStatistics[] columnStatistics = reader.getStatistics();
            // Every column is read, using the file's own schema.
            Reader.Options readOptions = reader.options().schema(schema);
            // With the default offset of -1, no range is set and every stripe is read.
            if (offset >= 0) {
                readOptions.range(offset, length);
            }
            return new OrcRecordParserV2(reader, reader.rows(readOptions), schema, columnStatistics);
        }
    }

    /**
     * Turns one cell of a column vector into a string, or into null for a null cell; rowIdx is the
     * position in the vector.
     */
    interface ColumnValueGetter {

        String getValue(ColumnVector vector, int rowIdx);
    }
}
