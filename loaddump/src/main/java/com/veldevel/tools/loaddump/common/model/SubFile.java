package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.SourceType;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.parser.record.AbstractRecordParser;
import com.veldevel.tools.loaddump.parser.record.avro.AvroRecordParser;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.parser.record.csv.CsvRecordParser;
import com.veldevel.tools.loaddump.parser.record.cut.CutRecordParser;
import com.veldevel.tools.loaddump.parser.record.orc.OrcRecordParserV2;
import com.veldevel.tools.loaddump.parser.record.par.ParquetRecordParserV2;
import com.veldevel.tools.loaddump.parser.record.pos.PosRecordParser;
import com.veldevel.tools.loaddump.parser.record.sql.SqlRecordParser;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.hadoop.fs.Path;
import org.apache.orc.StripeInformation;

/**
 * A chunk [start, end) of one data file, the unit of load work. Sub-files are written to the load
 * checkpoint with Kryo, so the class keeps a no-arg constructor and only field types registered in
 * SerializeUtils; the open stream is not saved.
 */
public class SubFile implements Comparable<SubFile>, AutoCloseable {

    private ResourceV2 resource;
    /**
     * The chunk's number within its file, from 0.
     */
    private int index;
    private long start;
    private long end;
    private DataFormat dataFormat;
    /**
     * Hive-style "k=v" directory names above the file, which become extra columns.
     */
    private List<String> parentDirNames;
    /**
     * The ORC stripes of the chunk, null for other formats.
     */
    private List<StripeInformation> stripes;

    private int uid;
    private String schemaName;
    private String objectType;
    private String message;
    private int retryOffset;
    private long partitionId;
    private TaskDetail taskDetail;
    /**
     * Volatile so plain reads see the latest state; compareAndSetState adds a lock for the
     * check-then-set.
     */
    private volatile TaskState taskState = TaskState.INITIAL;
    private boolean visited;
    private boolean retry;
    private boolean skipHeader;
    private boolean skipFooter;
    private List<String> headers;
    /**
     * Atomic counters, so concurrent adds are not lost.
     */
    private final AtomicLong parsedCount = new AtomicLong();
    private final AtomicLong loadedCount = new AtomicLong();
    private final AtomicLong loadedBytes = new AtomicLong();
    private final AtomicInteger errorCounts = new AtomicInteger();
    /**
     * Transient, so a restored sub-file has no open stream until openBoundedStream is called.
     */
    private transient InputStream stream;

    public SubFile() {}

    public SubFile(ResourceV2 resource, int index, long start, long end, DataFormat dataFormat) {
        this.resource = resource;
        this.index = index;
        this.start = start;
        this.end = end;
        this.dataFormat = dataFormat;
        // The type string is copied here once, at construction.
        this.objectType = resource.getObjectType();
    }

    public SubFile(ResourceV2 resource, int index, long start, long end, DataFormat dataFormat,
            List<String> parentDirNames) {
        this(resource, index, start, end, dataFormat);
        // Copied, so later changes to the caller's list do not reach this sub-file.
        this.parentDirNames = parentDirNames == null ? null : new ArrayList<>(parentDirNames);
    }

    /**
     * An ORC chunk: the bytes from the first stripe's start to the last stripe's end.
     */
    public SubFile(ResourceV2 resource, int index, List<StripeInformation> stripes) {
        // Stripes must be non-empty and ordered by offset. Stripes at offset 3 length 100 and
        // offset 103 length 50 give start 3 and end 153. An empty list throws
        // IndexOutOfBoundsException.
        this(resource, index, stripes.get(0).getOffset(),
                stripes.get(stripes.size() - 1).getOffset() + stripes.get(stripes.size() - 1).getLength(),
                DataFormat.ORC);
        this.stripes = new ArrayList<>(stripes);
    }

    /**
     * Opens the chunk's bytes [start, end), decompressed for text formats by the storage's
     * compressor. close() closes the stream last opened.
     */
    public InputStream openBoundedStream(String charset) throws Exception {
        // ResourceV2 takes the number of bytes to read, not the end offset.
        stream = resource.openBoundedInputStream(charset, start, end - start, dataFormat.isReadable());
        // Each call replaces the field, so a stream opened earlier is no longer closed by close().
        return stream;
    }

    @Override
    public void close() throws Exception {
        if (stream != null) {
            stream.close();
            // Cleared so a second close() does nothing.
            stream = null;
        }
    }

    /**
     * Smaller chunks first.
     */
    @Override
    public int compareTo(SubFile other) {
        // Equal-sized chunks compare as 0, so a sorted set keeps only one of them.
        return Long.compare(getTotalSize(), other.getTotalSize());
    }

    /**
     * Synchronized so two callers cannot both pass the check. setTaskState writes without this
     * lock.
     */
    public synchronized boolean compareAndSetState(TaskState expect, TaskState update) {
        if (taskState != expect) {
            return false;
        }
        taskState = update;
        return true;
    }

    public boolean isSuccess() {
        return taskState == TaskState.SUCCESS;
    }

    public boolean isFailure() {
        return taskState == TaskState.FAILURE;
    }

    public boolean isFinished() {
        // A state other than SUCCESS or FAILURE counts as unfinished.
        return isSuccess() || isFailure();
    }

    /**
     * Percent of the chunk's bytes loaded, 100 once finished. Loaded bytes are counted per record,
     * so the figure can pass 100 before the end.
     */
    public double getProgress() {
        if (isFinished()) {
            return 100.0;
        }
        long totalSize = getTotalSize();
        // 50 of 200 bytes loaded gives 25.0. An empty chunk gives 0.0 rather than dividing by
        // zero.
        return totalSize <= 0 ? 0.0 : loadedBytes.get() * 100.0 / totalSize;
    }

    public void addParsedCount(int count) {
        parsedCount.addAndGet(count);
    }

    public void addLoadedCount(int count) {
        loadedCount.addAndGet(count);
    }

    public void addLoadedBytes(long bytes) {
        loadedBytes.addAndGet(bytes);
    }

    public ResourceV2 getResource() {
        return resource;
    }

    public String getObjectName() {
        return resource.getObjectName();
    }

    public String getFilePath() {
        return resource.getPath();
    }

    /**
     * The file path with the chunk number, e.g. "/data/t1.csv#2".
     */
    public String getUniquePath() {
        return getFilePath() + "#" + index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The chunk's start byte in the file, 0 for the chunk that starts the file.
     */
    public long getOffset() {
        return start;
    }

    /**
     * For ORC this spans the stripes, e.g. 153 - 3 = 150 bytes.
     */
    public long getTotalSize() {
        return end - start;
    }

    public List<String> getParentDirNames() {
        return parentDirNames;
    }

    public AtomicLong getParsedCount() {
        return parsedCount;
    }

    public AtomicLong getLoadedCount() {
        return loadedCount;
    }

    public AtomicInteger getErrorCounts() {
        return errorCounts;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getRetryOffset() {
        return retryOffset;
    }

    public void setRetryOffset(int retryOffset) {
        this.retryOffset = retryOffset;
    }

    public void setPartitionId(long partitionId) {
        this.partitionId = partitionId;
    }

    public TaskDetail getTaskDetail() {
        return taskDetail;
    }

    public void setTaskDetail(TaskDetail taskDetail) {
        this.taskDetail = taskDetail;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(TaskState taskState) {
        this.taskState = taskState;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isSkipHeader() {
        return skipHeader;
    }

    public void setSkipHeader(boolean skipHeader) {
        this.skipHeader = skipHeader;
    }

    public boolean isSkipFooter() {
        return skipFooter;
    }

    public void setSkipFooter(boolean skipFooter) {
        this.skipFooter = skipFooter;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    /**
     * Opens the record parser of this sub-file's format. Text formats read this chunk through
     * openBoundedStream, and only the chunk that starts the file has a header line to skip; ORC,
     * Parquet and Avro open the file on its file system, ORC limited to this sub-file's stripes.
     * The parser's field names are the header names under auto column mapping, else the table's
     * columns, with the hive partition directories ("k=v") appended as extra columns.
     */
    public AbstractRecordParser createRecordParser(LoadParameter parameter) throws Exception {
        String encoding = parameter.getFileEncoding();
        // An unknown table gives an empty column list rather than null.
        TableInfo tableInfo = parameter.getDatabase().getTableInfo(getObjectName());
        List<String> tableColumnNames =
                tableInfo == null ? Collections.emptyList() : Arrays.asList(tableInfo.getColumnNames());
        boolean autoColumnMapping = parameter.isAutoColumnMapping();
        boolean isPartition = SourceType.supportsDirNameAsPartitionValue(parameter.getSourceType());
        List<String> extraColumnNames = new ArrayList<>();
        List<String> extraColumnValues = new ArrayList<>();
        if (getParentDirNames() != null) {
            for (String dirName : getParentDirNames()) {
                // The split is at the first "=": "region=east" gives region and east, and "a=b=c"
                // gives a and "b=c". Names without "=", or starting with it, are skipped.
                int eq = dirName.indexOf('=');
                if (eq > 0) {
                    extraColumnNames.add(dirName.substring(0, eq));
                    extraColumnValues.add(dirName.substring(eq + 1));
                }
            }
        }
        // Split chunks are numbered from 1, an unsplit file is chunk 0: the one starting at byte 0
        // holds the header.
        boolean firstChunk = getOffset() == 0;
        StorageConfig storageConfig = parameter.getStorageConfig();
        String path = getResource().getPath();
        AbstractRecordParser parser;
        switch (dataFormat) {
            case SQL:
                // The SQL parser takes the header from the first INSERT's column list itself.
                parser = SqlRecordParser.parse(openBoundedStream(encoding), encoding,
                        parameter.getDatabase().getServerMode(), autoColumnMapping, parameter.isHbaseFormat(),
                        extraColumnNames, extraColumnValues, isPartition, tableColumnNames);
                // Returns early because parse already took the mapping arguments that
                // initFieldIndexMapAndExtraColumnsNameAndValue gets below.
                parser.setSubFile(this);
                return parser;
            case CSV: {
                CsvFormat format = parameter.initCsvFormatMap().get(getObjectName());
                // A later chunk has no header line: it gets the names read from the whole file.
                if (CollectionUtils.isNotEmpty(headers)) {
                    format = format.withHeader(headers.toArray(new String[0]));
                }
                // Set on every chunk, so a later chunk never drops its first record even when
                // header skipping is configured.
                format = format.withSkipHeaderRecord(firstChunk && format.getSkipHeaderRecord());
                CsvRecordParser csvParser =
                        format.parse(new InputStreamReader(openBoundedStream(encoding), encoding));
                csvParser.setFieldNameList(csvParser.getHeaderNames());
                parser = csvParser;
                break;
            }
            case CUT:
                parser = new CutRecordParser.Builder()
                        .withColumnSplitter(parameter.getColumnSplitter())
                        .withEscape(parameter.isIgnoreEscape() ? null : parameter.getEscapeCharacter())
                        .withLineSeparator(parameter.getLineSeparator())
                        .withTrailingDelimiter(parameter.isTrailingDelimiter())
                        .withTrim(parameter.isWithTrim())
                        .withNullString(parameter.getNullString())
                        .withEmptyString(parameter.getEmptyString())
                        .withSkipHeader(firstChunk && parameter.isSkipHeader())
                        .parse(new InputStreamReader(openBoundedStream(encoding), encoding));
                break;
            case POS: {
                InputStream is = openBoundedStream(encoding);
                if (firstChunk && parameter.isSkipHeader()) {
                    // The header line need not be as wide as a record: read past its line end.
                    int ch;
                    do {
                        // Reads byte by byte up to and including '\n'. A "\r\n" ending is consumed
                        // whole, and end of stream also stops the loop.
                        ch = is.read();
                    } while (ch != -1 && ch != '\n');
                }
                // Record sub-files carry no schema name: the control files are keyed by the database's.
                parser = PosRecordParser.parse(is, encoding,
                        parameter.getControlManager().getOffsets(parameter.getDatabase().getSchemaName(),
                                getObjectName()),
                        parameter.getColumnSplitter(), parameter.isTrailingDelimiter());
                break;
            }
            case ORC: {
                // ORC opens the file through the storage config, not openBoundedStream, so stream
                // stays null and encoding is unused.
                OrcRecordParserV2.Builder builder = new OrcRecordParserV2.Builder()
                        .withUri(storageConfig.getResourcePath(new Path(path)).toUri())
                        .withConf(storageConfig.getFsConf());
                // A sub-file of a split file reads only its stripes, so no row is loaded twice.
                if (CollectionUtils.isNotEmpty(stripes)) {
                    // Without stripes no range is set.
                    builder.withRange(start, end - start);
                }
                parser = builder.build();
                break;
            }
            case PAR:
                // Parquet and Avro get no start or end, so each sub-file opens its whole file.
                parser = ParquetRecordParserV2.parse(storageConfig.getResourcePath(new Path(path)).toUri(),
                        storageConfig.getFsConf());
                break;
            case AVRO:
                parser = AvroRecordParser.parse(storageConfig.getFileSystem(), path);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported data format: " + dataFormat);
        }
        // Runs for every format but SQL. A change to the mapping arguments must be made at both
        // call sites.
        parser.initFieldIndexMapAndExtraColumnsNameAndValue(autoColumnMapping, parameter.isHbaseFormat(),
                extraColumnNames, extraColumnValues, isPartition, tableColumnNames);
        parser.setSubFile(this);
        return parser;
    }
}
