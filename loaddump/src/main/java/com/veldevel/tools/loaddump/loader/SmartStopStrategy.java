/*
 * Stop policy for guava-retrying. It stops once the shared supervisor flag is false, when
 * maxAttempts is below 1, when the failure's cause is an instance of stopExceptionClass, or when
 * the attempt number exceeds maxAttempts.
 */
package com.veldevel.tools.loaddump.loader;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.StopStrategy;
import com.veldevel.tools.loaddump.common.exception.NonRetryableException;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

public class SmartStopStrategy implements StopStrategy {

    private final AtomicBoolean supervisor;
    private final int maxAttempts;
    private final Class<?> stopExceptionClass;

    public SmartStopStrategy(@NonNull AtomicBoolean supervisor, int maxAttempts) {
        this(supervisor, maxAttempts, NonRetryableException.class);
    }

    public SmartStopStrategy(@NonNull AtomicBoolean supervisor, int maxAttempts,
            Class<?> stopExceptionClass) {
        this.supervisor = supervisor;
        this.maxAttempts = maxAttempts;
        this.stopExceptionClass = stopExceptionClass;
    }

    @Override
    public boolean shouldStop(Attempt failedAttempt) {
        if (!supervisor.get()) {
            return true;
        }
        if (maxAttempts < 1) {
            return true;
        }
        // isAssignableFrom makes subclasses of the stop class stop retries as well.
        if (failedAttempt.hasException()
                && stopExceptionClass.isAssignableFrom(failedAttempt.getExceptionCause().getClass())) {
            return true;
        }
        // The check is strictly greater, so with maxAttempts 3 the fourth failed attempt is the
        // first to stop, which allows up to four attempts in total.
        if (failedAttempt.getAttemptNumber() > maxAttempts) {
            return true;
        }
        return false;
    }
}
