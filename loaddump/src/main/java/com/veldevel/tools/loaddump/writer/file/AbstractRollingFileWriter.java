/*
 * Base for writers that split output into numbered files. generateFileName builds each name from
 * the base name, group number and sequence number, and createNewFile makes that file on disk while
 * steering around names that clash only by letter case. rollover closes the current resource,
 * bumps the sequence number and asks the subclass for a fresh writer. Subclasses supply write,
 * attemptCloseResource and current, and writeLine adds each written byte count to a running total.
 * Rolling must be enabled with setRollable, and empty files are deleted unless
 * setRetainEmptyFiles(true) was called.
 */
package com.veldevel.tools.loaddump.writer.file;

import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Rollable Writer, which supported to rolling to a new file
 */
@Deprecated
public abstract class AbstractRollingFileWriter extends AbstractFileWriter {

    private static final Logger log = LoggerFactory.getLogger(AbstractRollingFileWriter.class);

    /**
     * Integer.MAX_VALUE means no group or sequence parts are added to file names.
     */
    private final int groupNo;
    private final String filePath;
    private final String fileName;
    private final String fileSuffix;

    /**
     * Starts at 0 and rises by one per rollover; its current value goes into every generated name.
     */
    private final AtomicInteger sequenceNo = new AtomicInteger(0);
    /**
     * Running total of the bytes that write reports through writeLine; nothing in this class
     * resets it.
     */
    private final AtomicLong fileSize = new AtomicLong(0);

    /**
     * Defaults to false, so rollover throws until setRollable(true) is called.
     */
    private boolean rollable;
    // 是否保留空文件:当数据量小,一个文件也没写满,但其实文件已经创建并写入到磁盘
    private boolean retainEmptyFiles;
    /**
     * 当文件名只有大小写不同，增加后缀避免文件名冲突，这边对应识别相同文件名的计数器，从 0 开始计数
     */
    private ConcurrentHashMap<String, AtomicLong> identicalNoMap;

    /**
     * Marker for Closed {@link AbstractFileWriter#current()} Resource
     */
    protected boolean closed;

    /**
     * Active File To write
     */
    protected String activeFile;

    public AbstractRollingFileWriter(int groupNo, String filePath, String fileName, String fileSuffix) {
        super(filePath, fileName, fileSuffix);
        this.groupNo = groupNo;
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
    }

    public AbstractRollingFileWriter rollover() throws Exception {
        // The buffer size comes from the fs.page system property, defaulting to 1048576 bytes.
        return this.rollover(Integer.getInteger("fs.page", 1024 * 1024));
    }

    private AbstractRollingFileWriter rollover(int bufferSize) throws Exception {
        // The old resource is closed before the sequence number moves on. current runs last, so
        // the new writer opens under the next sequence number's file name.
        this.attemptCloseResource();
        this.attemptRollover();
        return this.current(bufferSize);
    }

    /**
     * 尝试关闭文件写入资源
     */
    public abstract void attemptCloseResource();

    /**
     * Attempt Rollover Next File
     */
    private void attemptRollover() {
        if (!this.rollable) {
            throw new UnsupportedOperationException("Rollover not supported");
        }

        this.sequenceNo.incrementAndGet();
    }

    public abstract AbstractRollingFileWriter current() throws Exception;

    public abstract AbstractRollingFileWriter current(int bufferSize) throws Exception;

    public String createNewFile() {
        String fileName = generateFileName(null);
        String activeFilePath = FileUtils.toPath(filePath, fileName);
        File activeFile = new File(activeFilePath);
        // Case-clash handling runs only when the exact target already exists; a missing file is
        // simply created.
        if (activeFile.exists()) {
            String fs = this.fileSuffix;
            String[] extensions = {fs.startsWith(".") ? fs.substring(1) : fs};
            // 1.遍历指定后缀文件找到相同文件名（忽略大小写）
            Collection<String> sames = FileUtils.listFileNames(new File(this.getFilePath()), extensions);
            Iterator<String> iterator = sames.iterator();
            while (iterator.hasNext()) {
                String existsFileName = iterator.next();
                // A name counts only if it is equal ignoring case but not exactly equal, and each
                // match takes the next value of its own counter. identicalNoMap must be set before
                // this point, or this line fails with a NullPointerException.
                if (!existsFileName.equals(fileName) && existsFileName.equalsIgnoreCase(fileName)) {
                    AtomicLong identicalNo = identicalNoMap.computeIfAbsent(existsFileName, v -> new AtomicLong(0));
                    activeFilePath = FileUtils.toPath(filePath, generateFileName(identicalNo));
                }
            }
        }
        try {
            FileUtils.touch(new File(activeFilePath));
        } catch (Exception e) {
            log.warn("Exec touch file: \"{}\" failed. Warn: {}", activeFilePath, ExceptionUtils.getRootCauseMessage(e));
        }
        return activeFilePath;
    }

    /**
     * With fileName "t1", groupNo 3, sequenceNo 2 and suffix ".csv" the result is "t1.3.2.csv". A
     * counter at 0 is incremented and gives "t1_ob_identical_1.3.2.csv", and groupNo
     * Integer.MAX_VALUE gives "t1.csv".
     */
    private String generateFileName(AtomicLong identicalNo) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(this.fileName);
        if (identicalNo != null) {
            sb.append("_ob_identical_").append(identicalNo.incrementAndGet());
        }
        if (Integer.MAX_VALUE != this.groupNo) {
            sb.append(".").append(this.groupNo);
            sb.append(".").append(sequenceNo.get());
        }
        sb.append(this.fileSuffix);
        return sb.toString();
    }

    public void attemptDeleteEmptyFile() {
        if (retainEmptyFiles) return;
        String activeFilePath = this.activeFile;
        if (StringUtils.isNotBlank(activeFilePath)) {
            File activeFile = new File(activeFilePath);
            // Only zero-byte files are deleted, and a failed delete is just logged.
            if (activeFile.exists() && FileUtils.getSize(activeFile) < 1) {
                try {
                    FileUtils.forceDelete(activeFile);
                } catch (IOException e) {
                    log.warn("Delete empty file failed. Warn: {}", ExceptionUtils.getRootCauseMessage(e));
                }
            }
        }
    }

    @Override
    public long write(Object line) throws Exception {
        // Subclasses must override write and return the number of bytes written, because writeLine
        // adds that value to fileSize.
        throw new UnsupportedOperationException("implement by subclass");
    }

    public void writeLine(Object line) throws Exception {
        long size = this.write(line);
        this.fileSize.addAndGet(size);
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getFileSuffix() {
        return fileSuffix;
    }

    public String getActiveFile() {
        return activeFile;
    }

    public void setRollable(boolean rollable) {
        this.rollable = rollable;
    }

    public void setRetainEmptyFiles(boolean retainEmptyFiles) {
        this.retainEmptyFiles = retainEmptyFiles;
    }

    public void setIdenticalNoMap(
            ConcurrentHashMap<String, AtomicLong> identicalNoMap) {
        this.identicalNoMap = identicalNoMap;
    }
}
