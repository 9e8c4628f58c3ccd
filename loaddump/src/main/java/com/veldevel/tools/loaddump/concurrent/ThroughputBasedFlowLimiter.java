/*
 * Limits how many permits are held at once, up to maxThroughput, by delegating to a
 * SemaphoreLimiter. Every grant needs a matching release, because permits stay taken until
 * returned.
 */
package com.veldevel.tools.loaddump.concurrent;

public class ThroughputBasedFlowLimiter implements FlowLimiter {

    private final int permits;
    private final SemaphoreLimiter limiter;

    // 基于 permits 限制并发吞吐
    public ThroughputBasedFlowLimiter(int maxThroughput) {
        this.permits = maxThroughput;
        this.limiter = new SemaphoreLimiter(maxThroughput);
    }

    @Override
    public boolean tryAcquire(int permits) throws Exception {
        // Does not block, and throws ResourceInsufficientException when a single request exceeds
        // maxThroughput.
        return limiter.tryAcquire(permits);
    }

    @Override
    public void release(int permits) throws Exception {
        limiter.release(permits);
    }

    @Override
    public int getPermits() {
        return permits;
    }

    public SemaphoreLimiter getLimiter() {
        return limiter;
    }
}
