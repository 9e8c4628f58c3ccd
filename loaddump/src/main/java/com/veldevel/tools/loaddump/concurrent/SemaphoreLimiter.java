/*
 * Caps a shared pool of permits, which the error text counts as bytes of heap, using a non-fair
 * Semaphore sized to a fixed threshold. Each acquire variant first rejects a request larger than
 * the whole pool, which could never be granted, then delegates to the semaphore. release hands
 * back at most what is currently taken.
 */
package com.veldevel.tools.loaddump.concurrent;

import com.veldevel.tools.loaddump.utils.FileUtils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SemaphoreLimiter implements FlowLimiter {

    private static final Logger log = LoggerFactory.getLogger(SemaphoreLimiter.class);

    private final int threshold;
    private final Semaphore semaphore;

    public SemaphoreLimiter(int threshold) {
        this.threshold = threshold;
        this.semaphore = new Semaphore(threshold, false);
    }

    public void acquire(int permits) throws ResourceInsufficientException, InterruptedException {
        checkResource(permits);
        semaphore.acquire(permits);
    }

    public void acquireUninterruptibly(int permits) throws ResourceInsufficientException {
        checkResource(permits);
        semaphore.acquireUninterruptibly(permits);
    }

    @Override
    public boolean tryAcquire(int permits) throws ResourceInsufficientException {
        checkResource(permits);
        return semaphore.tryAcquire(permits);
    }

    public boolean tryAcquire(int permits, long timeout, TimeUnit unit)
            throws ResourceInsufficientException, InterruptedException {

        checkResource(permits);
        return semaphore.tryAcquire(permits, timeout, unit);
    }

    @Override
    public void release(int permits) {
        try {
            // 归还的许可不超过已占用的数量
            semaphore.release(Math.min(permits, threshold - semaphore.availablePermits()));
        } catch (Throwable th) {
            log.debug("......Ignore to free {} heap memory failed", permits);
        }
    }

    @Override
    public int getPermits() {
        return threshold;
    }


    private void checkResource(int permits) throws ResourceInsufficientException {
        // A request equal to the threshold is allowed. A request of 200 against a limit of 100
        // throws, with both sizes formatted by byteCountToDisplaySize.
        if (permits > threshold) {
            throw new ResourceInsufficientException("HeapMemory is not enough."
                    + " (Alloc: " + FileUtils.byteCountToDisplaySize(permits)
                    + " > Limit: " + FileUtils.byteCountToDisplaySize(threshold)
                    + "). Please reduce --batch or set -Xms/-Xmx.");
        }
    }

    public static class ResourceInsufficientException extends Exception {

        private static final long serialVersionUID = 5016236780709694571L;

        public ResourceInsufficientException(String message) {
            super(message);
        }

        @Override
        public Throwable fillInStackTrace() {
            return null;
        }
    }
}
