/*
 * Wraps a Disruptor ring buffer so that each slot claim first passes through a memory-aware size
 * limiter built on the JVM memory monitor; release reports the same occupancy figures back to that
 * limiter.
 */
package com.veldevel.tools.loaddump.ringbuffer;

import com.lmax.disruptor.RingBuffer;
import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor;
import com.veldevel.tools.loaddump.utils.MemoryAdaptiveSizeLimiter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自适应内存环形缓冲区
 */
public class MemoryAdaptiveRingBuffer<T> extends NativeRingBuffer<T> {

    private static final Logger log = LoggerFactory.getLogger(MemoryAdaptiveRingBuffer.class);

    private final MemoryAdaptiveSizeLimiter bufferSizeLimit;

    public MemoryAdaptiveRingBuffer(RingBuffer<T> ringBuffer, JvmMemoryUsageMonitor memoryUsageMonitor) {
        super(ringBuffer);
        this.bufferSizeLimit = new MemoryAdaptiveSizeLimiter("Buffer", ringBuffer.getBufferSize(),
            3, memoryUsageMonitor);
        this.bufferSizeLimit.setMaxSize(ringBuffer.getBufferSize());
    }

    @Override
    public long next() {
        // The limiter is consulted with the current occupancy before the slot is claimed, not
        // after.
        bufferSizeLimit.acquire(getUsedSlots(), getBufferSize());
        return super.next();
    }

    @Override
    public void release() {
        bufferSizeLimit.release(getUsedSlots(), getBufferSize());
    }

    /**
     * Occupied slots are capacity minus free slots, clamped to 0..Integer.MAX_VALUE; e.g. 1024
     * slots with 1000 free gives 24.
     */
    private int getUsedSlots() {
        long used = this.getBufferSize() - this.remainingCapacity();
        if (used <= 0) {
            return 0;
        }
        if (used > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) used;
    }
}
