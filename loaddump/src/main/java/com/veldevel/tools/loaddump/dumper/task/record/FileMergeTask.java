/*
 * Merges one table's dumped part files into merged files of limited size or row count. Batches of
 * file metadata arrive on a queue through addPendingFile, and run takes them one at a time until
 * it has taken dumpTaskCount batches or the supervisor flag turns false. On the first batch it
 * creates a merger for the data format and clears temporary files left by a previous run. Each
 * batch's finished, not-yet-merged files go to the merger and are then deleted. At the end the
 * merger is closed, its ".mtmp" outputs are renamed to their final names, and the result is
 * reported through taskState and errorMsg.
 */
package com.veldevel.tools.loaddump.dumper.task.record;

import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.model.storage.LocalPathUtils;
import com.veldevel.tools.loaddump.dumper.merge.CsvFileMerger;
import com.veldevel.tools.loaddump.dumper.merge.FileMerger;
import com.veldevel.tools.loaddump.dumper.merge.FlatFileMerger;
import com.veldevel.tools.loaddump.dumper.merge.OrcFileMerger;
import com.veldevel.tools.loaddump.dumper.merge.ParquetFileMerger;
import com.veldevel.tools.loaddump.dumper.writer.AbstractRollingFileWriterV2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to run on its own thread while producers call addPendingFile; isFinished and isSuccess
 * read the state that run sets.
 */
public class FileMergeTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(FileMergeTask.class);
    /**
     * Merged outputs carry this extra extension until the run succeeds, so an unfinished run never
     * leaves files under their final names.
     */
    private static final String MERGE_FILE_TMP_SUFFIX = "mtmp";
    private FileMerger fileMerger;
    private String errorMsg;
    private TaskState taskState;
    /**
     * Counts batches taken from the queue, not files; an empty or fully filtered batch still
     * counts.
     */
    private int processedDumpTaskCount = 0;
    private final String fileName;
    private final int dumpTaskCount;
    private final String outputDirPath;
    private final Long blockSizeBytes;
    private final Long blockRows;
    /**
     * Shared stop flag. When it reads false, the loop ends and run reports FAILURE.
     */
    private final AtomicBoolean supervisor;
    private final String fileEncoding;
    private final String fileSuffix;
    private final AtomicLong fileCounter = new AtomicLong(0);
    private final DataFormat dataFormat;
    /**
     * Paths already passed to the merger, so a path that appears in a later batch is not merged
     * twice.
     */
    private final Set<String> mergedPaths = new HashSet<>();
    /**
     * Its capacity is Integer.MAX_VALUE, so in practice put never waits for space.
     */
    private final BlockingQueue<List<AbstractRollingFileWriterV2.FileMetaInfo>> pendingFilesQueue;

    public FileMergeTask(String fileName, Long blockSizeBytes, Integer blockRows, AtomicBoolean supervisor
            , String fileEncoding, int dumpTaskCount, String outputDirPath, DataFormat dataFormat, String fileSuffix) {
        this.fileName = fileName;
        this.dumpTaskCount = dumpTaskCount;
        this.supervisor = supervisor;
        this.dataFormat = dataFormat;
        this.outputDirPath = outputDirPath;
        this.taskState = TaskState.INITIAL;
        this.blockSizeBytes = blockSizeBytes;
        this.fileSuffix = fileSuffix;
        this.fileEncoding = fileEncoding;
        // Unboxing means a null blockRows throws NullPointerException here.
        this.blockRows = blockRows.longValue();
        this.pendingFilesQueue = new LinkedBlockingDeque<>(Integer.MAX_VALUE);
    }

    /**
     * Any format other than ORC, PAR or CSV gets the flat-file merger, and only the CSV merger is
     * given the encoding.
     */
    private void initFileMerger() {
        switch (this.dataFormat) {
            case ORC:
                this.fileMerger = new OrcFileMerger(this.blockSizeBytes, this.blockRows);
                break;
            case PAR:
                this.fileMerger = new ParquetFileMerger(this.blockSizeBytes, this.blockRows);
                break;
            case CSV:
                this.fileMerger = new CsvFileMerger(this.fileEncoding, this.blockSizeBytes, this.blockRows);
                break;
            default:
                this.fileMerger = new FlatFileMerger(this.blockSizeBytes, this.blockRows);
        }
    }

    @Override
    public void run() {
        try {
            // take blocks until a batch arrives, so a cleared supervisor flag is seen only after
            // the next batch is taken.
            while (this.processedDumpTaskCount < this.dumpTaskCount && this.supervisor.get()) {
                // Files not yet marked done are dropped from this batch and will be merged only if
                // a later batch lists them again.
                List<AbstractRollingFileWriterV2.FileMetaInfo> fileMetas = pendingFilesQueue.take().stream()
                        .filter(i -> i.isDone() && !mergedPaths.contains(i.getFilePath()))
                        .collect(Collectors.toList());
                String filePaths = fileMetas.stream()
                        .map(AbstractRollingFileWriterV2.FileMetaInfo::getFilePath)
                        .collect(Collectors.joining(",\n\t"));
                // Setup waits for the first batch, so old temporary outputs are removed just
                // before new ones can be written.
                if (this.fileMerger == null) {
                    initFileMerger();
                    cleanLeftoverFiles();
                    this.taskState = TaskState.RUNNING;
                }
                Stopwatch stopWatch = Stopwatch.createStarted();
                mergedPaths.addAll(fileMetas.stream()
                        .map(AbstractRollingFileWriterV2.FileMetaInfo::getFilePath)
                        .collect(Collectors.toSet()));
                // The merger calls this supplier each time it needs a new output path, and each
                // call moves the file counter forward.
                fileMerger.merge(() -> outputDirPath + File.separator + generateNextMergeFileName(), fileMetas);
                // Source files are deleted only after merge returns. An IOException from any
                // delete is caught below and marks the run as failed.
                deleteUselessFiles(fileMetas);
                this.processedDumpTaskCount++;
                if (CollectionUtils.isNotEmpty(fileMetas)) {
                    log.info("Merge file '{}' of table '{}' finished. Elapsed: {}. Remain: [{}/{}]",
                            filePaths, fileName, stopWatch, dumpTaskCount - processedDumpTaskCount, dumpTaskCount);
                }
            }
            // Leaving the loop because the flag cleared is turned into a failure through the catch
            // block.
            if (!this.supervisor.get()) {
                throw new InterruptedException("File merge task has been interrupted");
            }
            // State is still RUNNING here, so the merger really closes before renaming; the
            // finally call is then skipped because the state is SUCCESS.
            closeFileMerger();
            renameMergedFiles();
            this.taskState = TaskState.SUCCESS;
        } catch (Throwable t) {
            this.taskState = TaskState.FAILURE;
            this.errorMsg = ExceptionUtils.getRootCauseMessage(t);
            log.error("Merge table '{}' dumped files failed.", fileName, t);
        } finally {
            // On the failure path this closes the merger; on success it does nothing.
            closeFileMerger();
        }
    }

    public synchronized void addPendingFile(List<AbstractRollingFileWriterV2.FileMetaInfo> filePaths)
            throws InterruptedException {
        pendingFilesQueue.put(filePaths);
    }

    public boolean isFinished() {
        return this.taskState == TaskState.SUCCESS || this.taskState == TaskState.FAILURE;
    }

    public boolean isSuccess() {
        return this.taskState == TaskState.SUCCESS;
    }

    /**
     * With fileName "t" and fileSuffix ".csv", calls return "t.csv.mtmp", then "t.0.csv.mtmp",
     * then "t.1.csv.mtmp".
     */
    private String generateNextMergeFileName() {
        long count = fileCounter.getAndIncrement();
        if (count == 0) {
            return fileName + fileSuffix + "." + MERGE_FILE_TMP_SUFFIX;
        } else {
            return fileName + "." + (count - 1) + fileSuffix + "." + MERGE_FILE_TMP_SUFFIX;
        }
    }

    /**
     * Records the root cause and rethrows unchecked, so a close failure during run ends in
     * FAILURE.
     */
    private void closeFileMerger() {
        if (fileMerger != null && this.taskState != TaskState.SUCCESS) {
            try {
                fileMerger.close();
            } catch (Exception e) {
                this.errorMsg = ExceptionUtils.getRootCauseMessage(e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Removes the last "mtmp" and the character before it, the dot, so "/out/t.0.csv.mtmp" becomes
     * "/out/t.0.csv". An existing target is deleted first, because Files.move without options
     * fails when the target exists.
     */
    private void renameMergedFiles() throws IOException {
        List<String> toBeRenamed = fileMerger.getToPaths();
        if (CollectionUtils.isEmpty(toBeRenamed)) {
            return;
        }
        for (String renameItem : toBeRenamed) {
            File item = LocalPathUtils.toFile(renameItem);
            int index = item.getAbsolutePath().lastIndexOf(MERGE_FILE_TMP_SUFFIX);
            // Paths without "mtmp", or with it at position 0, are left unchanged.
            if (index <= 0) {
                continue;
            }
            File target = new File(item.getAbsolutePath().substring(0, index - 1));
            if (target.exists()) {
                log.debug("Target file \"{}\" already exists, delete it.", target.getAbsolutePath());
                FileUtils.forceDelete(target);
            }
            Files.move(item.toPath(), target.toPath());
        }
    }

    private void deleteUselessFiles(List<AbstractRollingFileWriterV2.FileMetaInfo> fileMetaInfoList) throws IOException {
        for (AbstractRollingFileWriterV2.FileMetaInfo fileMetaInfo : fileMetaInfoList) {
            FileUtils.forceDelete(LocalPathUtils.toFile(fileMetaInfo.getFilePath()));
        }
    }
    
    /**
     * Deletes files named like generateNextMergeFileName output, such as "t.csv.mtmp" or
     * "t.0.csv.mtmp" for table "t" and suffix ".csv". A failed delete is only logged, so it does
     * not stop the merge.
     */
    private void cleanLeftoverFiles() {
        File outputDir = LocalPathUtils.toFile(outputDirPath);
        if (!outputDir.exists() || !outputDir.isDirectory()) {
            return;
        }

        final String MERGE_TMP_SUFFIX = "mtmp";
        // The name and suffix are quoted so that characters such as "." match literally.
        String escapedFileName = Pattern.quote(fileName);
        String escapedFileSuffix = Pattern.quote(fileSuffix);
        Pattern leftoverPattern = Pattern.compile("^" + escapedFileName + "(\\.\\d+)*" + escapedFileSuffix + "\\." + MERGE_TMP_SUFFIX + "$");

        File[] files = outputDir.listFiles();
        // listFiles returns null on an I/O error, and then nothing is cleaned.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }
            if (leftoverPattern.matcher(file.getName()).matches()) {
                log.info("Cleaning leftover file from previous run: \"{}\"", file.getAbsolutePath());
                try {
                    FileUtils.forceDelete(file);
                } catch (IOException e) {
                    log.warn("Failed to delete leftover file: \"{}\"", file.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Holds the root cause message of the failure, or null if nothing failed.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public TaskState getTaskState() {
        return taskState;
    }

}
