/*
 * Writes rows into a sequence of files and switches to a new file once the current one reaches a
 * byte or row limit. write holds the lock while it calls the subclass's writeInternal, adds the
 * returned size and one row to the running counters, and rolls over when a limit is met. rollover
 * closes out the metadata of the finished path and computes the next path from the sequence
 * number. Several producers can share one writer: each one calls markDone, and only the call that
 * brings the participant count to zero closes the writer. fileName2MetaInfo keeps one entry per
 * produced path for callers to read.
 */
package com.veldevel.tools.loaddump.dumper.writer;

import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRollingFileWriterV2 extends AbstractFileWriter {

    private static final Logger log = LoggerFactory.getLogger(AbstractRollingFileWriterV2.class);
    /**
     * A limit of 0 turns that kind of rollover off. With both limits at 0, every row goes to one
     * file.
     */
    protected static final long NOT_ROLL_FLAG = 0; // size or rows
    protected final AtomicInteger participant;

    protected String currentFilePath;
    protected int sequenceNo = 0;
    protected long blockSize;
    protected int blockRow;
    /**
     * Guards the counters and the current path. It is reentrant, so a subclass can take it and
     * then call write.
     */
    protected final Lock lock = new ReentrantLock();
    protected long currentBlockSize = 0;
    protected long currentBlockRowCnt = 0;
    protected final StorageConfig storageConfig;
    protected final Map<String, FileMetaInfo> fileName2MetaInfo = new ConcurrentHashMap<>();

    public AbstractRollingFileWriterV2(String filePath, String fileName, String fileSuffix, long blockSize,
                                       int blockRow, int participant, StorageConfig storageConfig) {

        super(filePath, fileName, fileSuffix);
        this.blockSize = blockSize;
        this.blockRow = blockRow;
        this.participant = new AtomicInteger(participant);
        this.storageConfig = storageConfig;
        // The initial path uses sequenceNo 0, which gives the unnumbered name.
        this.currentFilePath = assembleSeqFilePath();
    }

    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            long byteSize = writeInternal(line);
            currentBlockSize += byteSize;
            ++currentBlockRowCnt;
            // Size is checked before rows, but either limit triggers the same rollover. Example:
            // with blockRow 1000 and blockSize 0, the 1000th row makes currentBlockRowCnt 1000 and
            // starts a new file, so the row that hits the limit lands in the old file.
            if (blockSize != NOT_ROLL_FLAG && currentBlockSize >= blockSize) {
                rollover();
            } else if (blockRow != NOT_ROLL_FLAG && currentBlockRowCnt >= blockRow) {
                rollover();
            }
            return byteSize;
        } finally {
            lock.unlock();
        }
    }

    protected abstract void createEmptyInternal() throws Exception;

    public void markDone() throws Exception {
        // Closes only on the exact step to zero, so the participant count must start at 1 or more
        // for this call ever to close the writer.
        if (participant.decrementAndGet() == 0) {
            close();
        }
    }

    @Override
    public abstract void init() throws Exception;

    protected abstract long writeInternal(Object line) throws Exception;

    /**
     * Reached from write with the lock held. Subclasses close their open stream before delegating
     * here, because the counters and the path are reset afterwards.
     */
    protected void rollover() throws Exception {
        log.info("Dump data to \"{}\" finished.", currentFilePath);
        ++sequenceNo;
        FileMetaInfo fileMetaInfo = fileName2MetaInfo.get(currentFilePath);
        if (fileMetaInfo != null) {
            fileMetaInfo.setDone(true);
            fileMetaInfo.setRows(currentBlockRowCnt);
            fileMetaInfo.setSizeBytes(currentBlockSize);
        }
        currentBlockSize = 0;
        currentBlockRowCnt = 0;
        currentFilePath = assembleSeqFilePath();
    }

    protected String assembleSeqFilePath() {
        // The first file never carries a number, and later files are numbered from 0. Example:
        // name t with suffix .avro gives t.avro, then t.0.avro after the first rollover, then
        // t.1.avro.
        if ((blockRow == NOT_ROLL_FLAG && blockSize == NOT_ROLL_FLAG) ||
                sequenceNo == 0) {
            // non-rolling
            return storageConfig.getResourcePath(new Path(FileUtils.toPath(
                    filePath, fileName + fileSuffix))).toString();
        } else {
            // rolling
            return storageConfig.getResourcePath(new Path(FileUtils.toPath(
                    filePath, fileName + "." + (sequenceNo - 1) + fileSuffix))).toString();
        }
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }

    public Map<String, FileMetaInfo> getFileName2MetaInfo() {
        return fileName2MetaInfo;
    }

    /**
     * Per-file record of path, row count, byte count and CSV header. done is set when the writer
     * moves off that file or closes it.
     */
    public static class FileMetaInfo {

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setRows(long rows) {
            this.rows = rows;
        }

        public void setSizeBytes(long sizeBytes) {
            this.sizeBytes = sizeBytes;
        }

        public void setCsvHeader(String csvHeader) {
            this.csvHeader = csvHeader;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        public String getFilePath() {
            return filePath;
        }

        public long getRows() {
            return rows;
        }

        public long getSizeBytes() {
            return sizeBytes;
        }

        public String getCsvHeader() {
            return csvHeader;
        }

        public boolean isDone() {
            return done;
        }

        private String filePath;

        private long rows;

        private long sizeBytes;

        private String csvHeader;

        private boolean done;

        public FileMetaInfo(String filePath, long rows, long sizeBytes, String csvHeader, boolean done) {
            this.filePath = filePath;
            this.rows = rows;
            this.sizeBytes = sizeBytes;
            this.csvHeader = csvHeader;
            this.done = done;
        }
    }

    /**
     * Collects writer settings. Limits left unset stay 0, which means no rollover, and build
     * always runs init on the constructed writer before returning it.
     */
    public static abstract class Builder {

        protected String filePath;
        protected String fileName;
        protected String fileSuffix;
        protected long blockSize;
        protected int blockRow;
        protected int participant;
        protected StorageConfig storageConfig;
        protected boolean retainEmptyFile;

        public Builder storageConfig(StorageConfig storageConfig) {
            this.storageConfig = storageConfig;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder fileSuffix(String fileSuffix) {
            this.fileSuffix = fileSuffix;
            return this;
        }

        public Builder blockSize(long blockSize) {
            this.blockSize = blockSize;
            return this;
        }

        public Builder blockRow(int blockRow) {
            this.blockRow = blockRow;
            return this;
        }

        public Builder participant(int participant) {
            this.participant = participant;
            return this;
        }

        public Builder retainEmptyFile(boolean retainEmptyFile) {
            this.retainEmptyFile = retainEmptyFile;
            return this;
        }

        protected abstract AbstractRollingFileWriterV2 construct() throws Exception;

        public AbstractRollingFileWriterV2 build() throws Exception {
            AbstractRollingFileWriterV2 writer = construct();
            writer.init();
            return writer;
        }
    }
}
