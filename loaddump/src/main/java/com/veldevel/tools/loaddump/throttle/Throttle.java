package com.veldevel.tools.loaddump.throttle;

import com.veldevel.tools.loaddump.common.model.Payload;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

/**
 * Grants or holds back a payload (a batch of records) before it is handed to a writer. What a
 * throttle took for a payload it gives back in {@link #release(Payload)}.
 */
public interface Throttle extends AutoCloseable {

    /**
     * A short label. ThrottleCenter puts it at the start of each throttle's log line.
     */
    String getName();

    /**
     * The state of the throttle, for the periodic log.
     */
    String toLogString();

    /**
     * Blocks until the payload is granted.
     */
    void acquire(@NonNull Payload payload) throws InterruptedException;

    /**
     * Grants the payload if it can be granted now, without waiting.
     */
    boolean tryAcquire(@NonNull Payload payload);

    /**
     * Waits up to the timeout for the payload to be granted.
     *
     * @return false if it was not granted in time
     */
    boolean tryAcquire(@NonNull Payload payload, long timeout, @NonNull TimeUnit unit) throws InterruptedException;

    /**
     * Gives back what acquire or a successful tryAcquire took. ThrottleCenter also calls it on the
     * throttles that granted a payload it then refuses.
     */
    void release(@NonNull Payload payload);
}
