/*
 * Combines several throttles into one that grants a payload only when each of them grants it,
 * asking them in list order. When a later throttle refuses, the try variants release the payload
 * from the ones that already granted it, in reverse order, so no partial grant is kept. release
 * hands the payload back to all throttles in reverse order, and close closes each of them even
 * when some fail.
 */
package com.veldevel.tools.loaddump.throttle;

import com.veldevel.tools.loaddump.common.model.Payload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grants a payload only when every throttle grants it, asking them in order. When one holds it
 * back, the throttles that already granted it release it again.
 */
public class ThrottleCenter implements Throttle {

    private static final Logger log = LoggerFactory.getLogger(ThrottleCenter.class);

    private final List<Throttle> throttles;

    public ThrottleCenter(@NonNull List<Throttle> throttles) {
        // Copies the list, so later changes to the caller's list do not change the chain.
        this.throttles = new ArrayList<>(throttles);
    }

    @Override
    public String getName() {
        return "ThrottleCenter";
    }

    @Override
    public String toLogString() {
        // One line per throttle, each starting with a newline and the throttle's name.
        return throttles.stream().map(t -> "\n" + t.getName() + ": " + t.toLogString())
                .collect(Collectors.joining());
    }

    @Override
    public void acquire(@NonNull Payload payload) throws InterruptedException {
        // Each throttle blocks in turn, so the total wait can add up to the sum of their waits.
        for (Throttle throttle : throttles) {
            throttle.acquire(payload);
        }
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload) {
        for (int i = 0; i < throttles.size(); i++) {
            if (!throttles.get(i).tryAcquire(payload)) {
                // Throttles 0 to i-1 granted the payload and are released; a refusal at index 2
                // releases throttle 1, then 0.
                releaseFirst(i, payload);
                return false;
            }
        }
        return true;
    }

    /**
     * The timeout covers all throttles together.
     */
    @Override
    public boolean tryAcquire(@NonNull Payload payload, long timeout, @NonNull TimeUnit unit)
            throws InterruptedException {
        // One deadline for the whole chain, so every throttle gets only what the earlier ones left
        // of the timeout.
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        for (int i = 0; i < throttles.size(); i++) {
            // Clamped at zero so that a spent deadline turns the remaining throttles into attempts
            // that do not wait, instead of passing a negative timeout.
            long remaining = Math.max(0L, deadline - System.nanoTime());
            if (!throttles.get(i).tryAcquire(payload, remaining, TimeUnit.NANOSECONDS)) {
                releaseFirst(i, payload);
                return false;
            }
        }
        return true;
    }

    @Override
    public void release(@NonNull Payload payload) {
        // The full size releases every throttle, last first, the reverse of the order they were
        // acquired in.
        releaseFirst(throttles.size(), payload);
    }

    private void releaseFirst(int count, Payload payload) {
        for (int i = count - 1; i >= 0; i--) {
            throttles.get(i).release(payload);
        }
    }

    /**
     * Closes every throttle; the first failure is thrown after all were tried.
     */
    @Override
    public void close() throws Exception {
        Exception first = null;
        for (Throttle throttle : throttles) {
            try {
                throttle.close();
            } catch (Exception e) {
                log.warn("Close throttle {} failed", throttle.getName(), e);
                // Only the first exception is kept for throwing; later ones are only logged.
                first = first == null ? e : first;
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
