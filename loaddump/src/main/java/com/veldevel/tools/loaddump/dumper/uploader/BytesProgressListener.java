/*
 * Counts the bytes sent during an upload and accepts progress callbacks from both the Aliyun OSS
 * and AWS SDKs, so one listener type serves either uploader.
 */
package com.veldevel.tools.loaddump.dumper.uploader;

import com.aliyun.oss.event.ProgressEvent;
import com.aliyun.oss.event.ProgressEventType;
import com.aliyun.oss.event.ProgressListener;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;

/**
 * Custom byte progress listener
 *
 */
public class BytesProgressListener implements ProgressListener,
        com.amazonaws.event.ProgressListener {
    /**
     * Atomic because SDK callbacks add to it while another thread reads it for progress reports.
     */
    @Getter
    @Setter
    AtomicLong bytesWritten = new AtomicLong(0);

    @Override
    public void progressChanged(ProgressEvent progressEvent) {
        // Only request byte transfer events add to the count; every other event type is ignored.
        if (progressEvent.getEventType() ==
                ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT) {
            bytesWritten.addAndGet(progressEvent.getBytes());
        }
    }

    @Override
    public void progressChanged(com.amazonaws.event.ProgressEvent progressEvent) {
        if (progressEvent.getEventType() ==
                com.amazonaws.event.ProgressEventType.REQUEST_BYTE_TRANSFER_EVENT) {
            bytesWritten.addAndGet(progressEvent.getBytesTransferred());
        }
    }
}
