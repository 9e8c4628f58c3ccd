/*
 * Gives throttles blocking and timed acquisition, both built on the subclass's non-blocking
 * tryAcquire(payload). Each failed attempt sleeps pollingDuration() milliseconds and then tries
 * again.
 */
package com.veldevel.tools.loaddump.throttle;

import com.veldevel.tools.loaddump.common.model.Payload;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

abstract class AbstractReentrantThrottle implements Throttle {

    /**
     * polling duration when retry in {@link #acquire} or {@link #tryAcquire(Payload, long, TimeUnit)}
     */
    protected abstract long pollingDuration();

    @Override
    public void acquire(@NonNull Payload payload) throws InterruptedException {
        // Has no limit; only an interrupt during the sleep ends the loop, with
        // InterruptedException.
        while (!tryAcquire(payload)) {
            Thread.sleep(pollingDuration());
        }
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload, long timeout,
            @NonNull TimeUnit unit) throws InterruptedException {
        long remainingMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
        // The deadline is fixed once, and the remaining time is recomputed from the clock after
        // each sleep. A zero timeout still gets one attempt. For example, 250 ms with 100 ms
        // polling makes four attempts and three sleeps before returning false.
        final long limitTimestamp = System.currentTimeMillis() + remainingMillis;
        while (!tryAcquire(payload)) {
            if (remainingMillis <= 0) {
                return false;
            }
            Thread.sleep(pollingDuration());
            remainingMillis = limitTimestamp - System.currentTimeMillis();
        }
        return true;
    }

}
