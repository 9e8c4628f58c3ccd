/*
 * Permit-based flow control: callers try to acquire permits, then release them.
 */
package com.veldevel.tools.loaddump.concurrent;

public interface FlowLimiter {

    boolean tryAcquire(int permits) throws Exception;

    void release(int permits) throws Exception;

    int getPermits();
}
