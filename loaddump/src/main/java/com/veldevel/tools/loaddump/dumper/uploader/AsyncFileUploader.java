/*
 * Runs file uploads in the background on a pool built with a core size of one, and reports each
 * file's start, byte progress and outcome to a shared UploadTask. Callers set the task, call
 * submitUpload once per file, call waitUntilDone to block on every job recorded so far, and
 * finally call close, which shuts the pool down and closes the underlying uploader.
 */
package com.veldevel.tools.loaddump.dumper.uploader;

import com.veldevel.tools.loaddump.common.thread.ThreadPoolBuilder;
import com.veldevel.tools.loaddump.dumper.task.UploadTask;
import com.veldevel.tools.loaddump.resource.remote.FileUploader;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous asynchronous upload (single thread)
 *
 */
public class AsyncFileUploader implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AsyncFileUploader.class);

    private final FileUploader fileUploader;
    private final ExecutorService executor;
    /**
     * Synchronized so that adds from submitUpload and the array copy in waitUntilDone don't
     * interleave.
     */
    private final List<CompletableFuture<Void>> jobs = Collections.synchronizedList(new ArrayList<>());
    @Setter
    private UploadTask uploadTask;

    public AsyncFileUploader(FileUploader fileUploader) {
        this.executor = new ThreadPoolBuilder()
                .setCorePoolSize(1)
                .setThreadPrefixName("upload-file-thread-")
                .build();
        this.fileUploader = fileUploader;
    }

    public void submitUpload(File file) {
        CompletableFuture<Void> job = CompletableFuture.runAsync(() -> {
            try {
                // The size is read before the upload so that commit can report the full length on
                // success.
                long fileSize = FileUtils.getSize(file);
                BytesProgressListener listener = new BytesProgressListener();
                uploadTask.begin(file, listener);
                fileUploader.upload(file, listener);
                uploadTask.commit(file, fileSize);
            } catch (Throwable e) {
                // A failed upload is still committed, with zero bytes, and then rethrown wrapped
                // so that the exceptionally stage sees it.
                uploadTask.commit(file, 0L);
                throw new CompletionException(e);
            }
        }, executor).exceptionally(e -> {
            // After the file is recorded the error is swallowed, so each job completes normally
            // and waitUntilDone does not throw because of a failed upload.
            uploadTask.getFailedFiles().add(file);
            return null;
        });

        jobs.add(job);
    }

    public String getDestUri() {
        return fileUploader.getDestUri();
    }

    public void waitUntilDone() {
        CompletableFuture
                .allOf(jobs.toArray(new CompletableFuture[0]))
                .join();
    }

    @Override
    public void close() {
        // Shutdown stops new work but does not wait for queued uploads, so waitUntilDone belongs
        // before close.
        executor.shutdown();
        try {
            fileUploader.close();
        } catch (Exception e) {
            log.warn("File uploader close failed. Error: {}", e.toString());
        }
    }

}
