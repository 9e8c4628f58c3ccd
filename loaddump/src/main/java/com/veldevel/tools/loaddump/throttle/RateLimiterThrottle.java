/*
 * Paces payloads with a Guava RateLimiter at tps permits per second, taking one permit per record;
 * Integer.MAX_VALUE leaves the limiter null so every call passes at once. Permits are spent, never
 * handed back, so release and close do nothing.
 */
package com.veldevel.tools.loaddump.throttle;

import com.google.common.util.concurrent.RateLimiter;
import com.veldevel.tools.loaddump.common.model.Payload;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

/**
 * Limits the records loaded per second (--max-tps): a payload takes one permit per record.
 * Integer.MAX_VALUE means no limit.
 */
public class RateLimiterThrottle implements Throttle {

    private final int tps;
    private final RateLimiter rateLimiter;

    public RateLimiterThrottle(int tps) {
        this.tps = tps;
        // No limiter is built for the no-limit value, which is why every grant method checks for
        // null first.
        this.rateLimiter = tps == Integer.MAX_VALUE ? null : RateLimiter.create(tps);
    }

    @Override
    public String getName() {
        return "RateLimiterThrottle";
    }

    @Override
    public String toLogString() {
        return rateLimiter == null ? "Max TPS: unlimited" : "Max TPS: " + tps;
    }

    @Override
    public void acquire(@NonNull Payload payload) {
        // Empty payloads skip the limiter, because Guava rejects a request for zero permits with
        // an IllegalArgumentException.
        if (rateLimiter != null && payload.getRecordCount() > 0) {
            rateLimiter.acquire(payload.getRecordCount());
        }
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload) {
        // No limiter or zero records returns true without asking Guava; otherwise a 500-record
        // payload is granted only if 500 permits can be had without waiting.
        return rateLimiter == null || payload.getRecordCount() == 0
                || rateLimiter.tryAcquire(payload.getRecordCount());
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload, long timeout, @NonNull TimeUnit unit) {
        // The timeout goes to Guava, which returns false at once when the permits cannot be had
        // within it.
        return rateLimiter == null || payload.getRecordCount() == 0
                || rateLimiter.tryAcquire(payload.getRecordCount(), timeout, unit);
    }

    /**
     * Permits are spent, not given back.
     */
    @Override
    public void release(@NonNull Payload payload) {}

    @Override
    public void close() {}
}
