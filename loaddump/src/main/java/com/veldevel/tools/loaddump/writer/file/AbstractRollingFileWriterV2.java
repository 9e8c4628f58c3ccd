/*
 * Base for writers that spread output over a sequence of files, sealing one file and starting the
 * next once a byte or row limit is reached. write takes the lock, hands the object to the
 * subclass's writeInternal, adds the returned size and one row to the counters, and calls rollover
 * when a limit is hit. rollover fills in the finished file's FileMetaInfo, which subclasses
 * register per path when they open it, and then computes the next path. Several producers can
 * share one writer: each calls markDone, and only the last one closes it.
 */
package com.veldevel.tools.loaddump.writer.file;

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
     * A block limit of 0 disables that limit.
     */
    protected static final long NOT_ROLL_FLAG = 0;
    /**
     * Count of producers still writing; markDone closes the writer when this reaches zero.
     */
    protected final AtomicInteger participant;
    protected String currentFilePath;
    protected int sequenceNo = 0;
    protected long blockSize;
    protected int blockRow;
    /**
     * Reentrant, so a subclass can hold it around a call to this class's write, as the CSV writer
     * does.
     */
    protected final Lock lock = new ReentrantLock();
    protected long currentBlockSize = 0;
    protected long currentBlockRowCnt = 0;
    protected final StorageConfig storageConfig;
    /**
     * Keyed by the resolved path of each file opened; subclasses add the entries, and rollover and
     * close complete them.
     */
    protected final Map<String, FileMetaInfo> fileName2MetaInfo = new ConcurrentHashMap<>();

    public AbstractRollingFileWriterV2(String filePath, String fileName,
            String fileSuffix, long blockSize, int blockRow, int participant, StorageConfig storageConfig) {
        super(filePath, fileName, fileSuffix);
        this.blockSize = blockSize;
        this.blockRow = blockRow;
        this.participant = new AtomicInteger(participant);
        this.storageConfig = storageConfig;
        // Must run after storageConfig and the block limits are set, because the path depends on
        // them; sequenceNo is already 0 here, so this yields the unnumbered first name.
        this.currentFilePath = assembleSeqFilePath();
    }

    @Override
    public long write(Object line) throws Exception {
        lock.lock();
        try {
            // The counted size is whatever writeInternal reports, not the bytes on disk after
            // compression.
            long byteSize = writeInternal(line);
            this.currentBlockSize += byteSize;
            this.currentBlockRowCnt++;
            // The byte limit is checked first, but with both limits set, whichever is reached
            // first rolls the file. Example with blockRow 3 and blockSize 0: the third write makes
            // currentBlockRowCnt 3 and triggers rollover.
            if (this.blockSize != NOT_ROLL_FLAG && this.currentBlockSize >= this.blockSize) {
                rollover();
            } else if (this.blockRow != NOT_ROLL_FLAG && this.currentBlockRowCnt >= this.blockRow) {
                rollover();
            }
            return byteSize;
        } finally {
            lock.unlock();
        }
    }

    protected abstract void createEmptyInternal() throws Exception;

    public void markDone() throws Exception {
        // Only the caller that drops the count to exactly zero closes the writer; further calls
        // drive it negative and close nothing.
        if (participant.decrementAndGet() == 0) {
            close();
        }
    }

    @Override
    public abstract void init() throws Exception;

    /**
     * internal write current object
     *
     * @param line needed to write to file
     * @return line size
     * @throws Exception error
     */
    protected abstract long writeInternal(Object line) throws Exception;

    /**
     * Seals the current file's metadata with the counters gathered since the last roll, then
     * resets them and moves to the next numbered path. Subclasses close their streams before
     * calling this so that the next write opens a fresh file.
     */
    protected void rollover() throws Exception {
        log.info("Dump data to \"{}\" finished.", this.currentFilePath);

        this.sequenceNo++;
        // Null when no stream was opened for this path, in which case no stats are recorded.
        FileMetaInfo fileMetaInfo = fileName2MetaInfo.get(currentFilePath);
        if (null != fileMetaInfo) {
            fileMetaInfo.setDone(true);
            fileMetaInfo.setRows(this.currentBlockRowCnt);
            fileMetaInfo.setSizeBytes(this.currentBlockSize);
        }
        this.currentBlockSize = 0;
        this.currentBlockRowCnt = 0;
        this.currentFilePath = assembleSeqFilePath();
    }

    protected String assembleSeqFilePath() {
        // Naming sequence for fileName "t" and suffix ".csv": sequence 0 gives t.csv, then
        // t.0.csv, t.1.csv and so on, since the number written is sequenceNo minus one. With both
        // limits at 0, every call gives t.csv.
        if ((this.blockRow == NOT_ROLL_FLAG && this.blockSize == NOT_ROLL_FLAG) || this.sequenceNo == 0) {
            return storageConfig.getResourcePath(new Path(FileUtils.toPath(this.filePath, this.fileName
                    + this.fileSuffix))).toString();
        }
        return storageConfig.getResourcePath(new Path(FileUtils.toPath(this.filePath,
                this.fileName + "." + (this.sequenceNo - 1) + this.fileSuffix))).toString();
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }

    public Map<String, FileMetaInfo> getFileName2MetaInfo() {
        return fileName2MetaInfo;
    }

    /**
     * Collects settings for a concrete writer; fields left unset default to 0, false or null, so
     * an unset limit means no rolling.
     */
    public abstract static class Builder {

        protected String filePath;
        protected String fileName;
        protected String fileSuffix;
        protected long blockSize;
        protected int blockRow;
        protected int participant;
        protected StorageConfig storageConfig;
        protected boolean retainEmptyFile;

        public Builder() {}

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

        /**
         * specific the number of bytes until the file is sealed;
         * 0 means uncontrolled
         * Note: should not be used with the blockRow method, only one can be used
         *
         * @param blockSize number of bytes until the file is sealed
         * @return builder
         */
        public Builder blockSize(long blockSize) {
            this.blockSize = blockSize;
            return this;
        }

        /**
         * specific the number of rows until the file is sealed
         * 0 means uncontrolled
         * Note: should not be used with the blockSize method, only one can be used
         *
         * @param blockRow number of rows until the file is sealed
         * @return builder
         */
        public Builder blockRow(int blockRow) {
            this.blockRow = blockRow;
            return this;
        }

        public Builder participant(int participant) {
            this.participant = participant;
            return this;
        }

        /**
         * 当对应文件的元素数量为0时，是否保留空文件。
         * 默认false
         *
         * @param retainEmptyFile 是否保留空文件
         * @return builder
         */
        public Builder retainEmptyFile(boolean retainEmptyFile) {
            this.retainEmptyFile = retainEmptyFile;
            return this;
        }

        protected abstract AbstractRollingFileWriterV2 construct() throws Exception;

        /**
         * init runs right after construction, so a writer asked to keep empty files has its first
         * file created before any write.
         */
        public AbstractRollingFileWriterV2 build() throws Exception {
            AbstractRollingFileWriterV2 writer = construct();
            writer.init();
            return writer;
        }
    }

    /**
     * Per-file result: the path, the row count, the byte count as counted by write, the CSV header
     * if any, and whether the file was sealed.
     */
    public static class FileMetaInfo {

        /**
         * 文件地址
         */
        private String filePath;
        /**
         * 行数
         */
        private long rows;
        /**
         * 文件大小
         */
        private long sizeBytes;
        /**
         * csv header
         */
        private String csvHeader;
        /**
         * 写入成功结束标识
         */
        private boolean done;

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

        public FileMetaInfo(String filePath, long rows, long sizeBytes, String csvHeader, boolean done) {
            this.filePath = filePath;
            this.rows = rows;
            this.sizeBytes = sizeBytes;
            this.csvHeader = csvHeader;
            this.done = done;
        }
    }
}
