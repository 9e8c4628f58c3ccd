/*
 * Stop rule for the retrying library: after each failed attempt it ends retries when the shared
 * supervisor flag is off, when the limit is below 1, when the failure matches the stop exception
 * type, or when attempts exceed the limit.
 */
package com.veldevel.tools.loaddump.concurrent;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.StopStrategy;
import com.veldevel.tools.loaddump.common.exception.NonRetryableException;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

public class SmartStopStrategy implements StopStrategy {
    /**
     * The caller owns this flag; once it is false, the next failed attempt ends retrying.
     */
    private final AtomicBoolean supervisor;
    private final int maxAttempts;
    private final Class<?> stopExceptionClass;

    public SmartStopStrategy(@NonNull AtomicBoolean supervisor, int maxAttempts) {
        this(supervisor, maxAttempts, NonRetryableException.class);
    }

    public SmartStopStrategy(@NonNull AtomicBoolean supervisor, int maxAttempts, Class<?> stopException) {
        this.supervisor = supervisor;
        this.maxAttempts = maxAttempts;
        this.stopExceptionClass = stopException;
    }

    @Override
    public boolean shouldStop(Attempt failedAttempt) {
        // supervisor flag has been switched off
        if (!supervisor.get()) {
            return true;
        }
        if (maxAttempts < 1) {
            return true;
        }
        // current exception is a non-retryable exception
        if (failedAttempt.hasException()
                && stopExceptionClass.isAssignableFrom(failedAttempt.getExceptionCause().getClass())) {
            return true;
        }
        // current attempts count is over the max attempts
        if (failedAttempt.getAttemptNumber() > maxAttempts) {
            return true;
        }
        return false;
    }
}
