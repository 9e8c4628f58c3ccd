/*
 * Uploads a list of files one after another on a background task, while the calling thread polls
 * every half second and logs overall progress; it then returns one success or failure flag per
 * file. Each file gets its own BytesProgressListener. Progress is the sum of the byte counts of
 * all listeners created so far, set against the combined size of every file in the list.
 */
package com.veldevel.tools.loaddump.dumper.uploader;

import com.veldevel.tools.loaddump.resource.remote.FileUploader;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.TimeUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch File Uploader
 *
 */
public class BatchFileUploader implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BatchFileUploader.class);

    private final FileUploader fileUploader;

    protected static final int SUCCESS_FLAG = 1;
    protected static final int FAILURE_FLAG = 0;


    public BatchFileUploader(FileUploader fileUploader) {
        this.fileUploader = fileUploader;
    }

    public int[] uploadBatch(List<File> files) throws Exception {
        // Index i holds SUCCESS_FLAG or FAILURE_FLAG for files.get(i), and an empty list gives an
        // empty array.
        int[] affectResources = new int[files.size()];

        long totalLength = files.stream().mapToLong(FileUtils::getSize).sum();
        List<BytesProgressListener> listeners = Collections.synchronizedList(new ArrayList<>(files.size()));

        // use current index to record
        AtomicInteger currentIdx = new AtomicInteger(0);
        // No executor is given, so the loop runs on the common ForkJoinPool; only this loop
        // advances currentIdx, which the polling thread reads to name the file in progress.
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            while (currentIdx.get() < files.size()) {
                File file = files.get(currentIdx.get());
                BytesProgressListener listener = new BytesProgressListener();
                listeners.add(listener);
                try {
                    fileUploader.upload(file, listener);
                } catch (Throwable e) {
                    affectResources[currentIdx.get()] = FAILURE_FLAG;
                    currentIdx.getAndIncrement();
                    continue;
                }
                affectResources[currentIdx.get()] = SUCCESS_FLAG;
                currentIdx.getAndIncrement();
            }
        });

        int counter = 0;
        while (!future.isDone()) {
            // the uploading thread may already have moved past the last file
            int idx = currentIdx.get();
            // Logs on every 20th poll, which at 500 ms sleeps is about every 10 seconds, starting
            // with the first poll.
            if (counter % 20 == 0 && idx < files.size()) {
                File currentFile = files.get(idx);
                long totalBytesWritten = listeners.stream().mapToLong(l -> l.getBytesWritten().get()).sum();
                String writtenDisplaySize = org.apache.commons.io.FileUtils.byteCountToDisplaySize(totalBytesWritten);
                String totalDisplaySize = org.apache.commons.io.FileUtils.byteCountToDisplaySize(totalLength);
                // For example, 512 bytes written of 2048 in total gives 512 * 100 / 2048 = 25.0%.
                String progress = new DecimalFormat( "#0.0" ).format(
                        ((double) totalBytesWritten) * 100 / totalLength) + "%";

                log.info("Upload \"{}\" now. Progress: {} ({}/{}). ",
                        currentFile.getAbsolutePath(), progress, writtenDisplaySize, totalDisplaySize);
            }
            counter++;
            TimeUtils.sleep(TimeUnit.MILLISECONDS, 500L);
        }
        // Returned only after the future is done, so every index has been set by then.
        return affectResources;
    }

    @Override
    public void close() throws Exception {
        fileUploader.close();
    }
}
