/*
 * Limits acquisitions per second with a Guava RateLimiter created at maxTps permits per second, so
 * permits are never held and release has nothing to return.
 */
package com.veldevel.tools.loaddump.concurrent;

import com.google.common.util.concurrent.RateLimiter;

public class TpsBasedFlowLimiter implements FlowLimiter {

    private final int permits;
    private final RateLimiter limiter;

    // 基于速率限制每秒事务数
    public TpsBasedFlowLimiter(int maxTps) {
        this.permits = maxTps;
        this.limiter = RateLimiter.create(maxTps);
    }

    @Override
    public boolean tryAcquire(int permits) throws Exception {
        // Returns false at once when the permits cannot be granted without waiting.
        return limiter.tryAcquire(permits);
    }

    // 速率限制无需归还许可
    @Override
    public void release(int permits) throws Exception {

    }

    @Override
    public int getPermits() {
        return permits;
    }

    public RateLimiter getLimiter() {
        return limiter;
    }
}
