package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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
    private volatile TaskState taskState = TaskState.INITIAL;
    private boolean visited;
    private boolean retry;
    private boolean skipHeader;
    private boolean skipFooter;
    private List<String> headers;
    private final AtomicLong parsedCount = new AtomicLong();
    private final AtomicLong loadedCount = new AtomicLong();
    private final AtomicLong loadedBytes = new AtomicLong();
    private final AtomicInteger errorCounts = new AtomicInteger();
    private transient InputStream stream;

    public SubFile() {}

    public SubFile(ResourceV2 resource, int index, long start, long end, DataFormat dataFormat) {
        this.resource = resource;
        this.index = index;
        this.start = start;
        this.end = end;
        this.dataFormat = dataFormat;
        this.objectType = resource.getObjectType();
    }

    public SubFile(ResourceV2 resource, int index, long start, long end, DataFormat dataFormat,
            List<String> parentDirNames) {
        this(resource, index, start, end, dataFormat);
        this.parentDirNames = parentDirNames == null ? null : new ArrayList<>(parentDirNames);
    }

    /**
     * An ORC chunk: the bytes from the first stripe's start to the last stripe's end.
     */
    public SubFile(ResourceV2 resource, int index, List<StripeInformation> stripes) {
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
        return stream;
    }

    @Override
    public void close() throws Exception {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    /**
     * Smaller chunks first.
     */
    @Override
    public int compareTo(SubFile other) {
        return Long.compare(getTotalSize(), other.getTotalSize());
    }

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

    public long getOffset() {
        return start;
    }

    public long getTotalSize() {
        return end - start;
    }

    public List<String> getParentDirNames() {
        return parentDirNames;
    }

    public List<StripeInformation> getStripes() {
        return stripes;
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
}
