/*
 * Lets a payload through only while its ring buffer has at least one free slot. A payload with no
 * ring buffer always passes. The last outcome is kept as a blocking flag for the log line.
 */
package com.veldevel.tools.loaddump.throttle;

import com.lmax.disruptor.RingBuffer;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.Payload;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

/**
 * 由环形队列提供该限流器的信息，若环形队列剩余空间达到 1，则说明生产者线程并未阻塞
 */
public class RingBufferThrottle extends AbstractReentrantThrottle {

    private final AtomicBoolean blocking = new AtomicBoolean(false);

    @Override
    protected long pollingDuration() {
        return 100;
    }

    @Override
    public String getName() {
        return "RingBufferThrottle";
    }

    @Override
    public String toLogString() {
        return "Blocking: " + blocking.get();
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload) {
        // The flag read here is the one compareAndSet compares against below. If another thread
        // changes the flag in between, this call leaves it as it is.
        boolean origin = blocking.get();
        RingBuffer<Insertion> ringBuffer = payload.getRingBuffer();
        boolean result;
        if (ringBuffer == null) {
            result = true;
        } else {
            // A full buffer, with no slots remaining, means the producer would block.
            result = ringBuffer.remainingCapacity() > 0;
        }
        blocking.compareAndSet(origin, !result);
        return result;
    }

    /**
     * Nothing is reserved in tryAcquire, so there is nothing to return here.
     */
    @Override
    public void release(@NonNull Payload payload) {

    }

    @Override
    public void close() throws Exception {

    }

}
