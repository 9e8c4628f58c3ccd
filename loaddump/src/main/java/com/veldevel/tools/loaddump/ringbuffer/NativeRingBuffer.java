/*
 * Thin pass-through from the InsertionBuffer contract to a Disruptor RingBuffer: claiming,
 * reading, publishing and both capacity queries go straight to the wrapped buffer, and release
 * does nothing.
 */
package com.veldevel.tools.loaddump.ringbuffer;

import com.lmax.disruptor.RingBuffer;

import lombok.NonNull;

/**
 * 原生的环形缓冲区
 */
public class NativeRingBuffer<T> implements InsertionBuffer<T> {

    private final RingBuffer<T> ringBuffer;

    public NativeRingBuffer(@NonNull RingBuffer<T> ringBuffer) {
        this.ringBuffer = ringBuffer;
    }

    @Override
    public long next() {
        return ringBuffer.next();
    }

    @Override
    public T get(long position) {
        return ringBuffer.get(position);
    }

    @Override
    public void publish(long position) {
        ringBuffer.publish(position);
    }

    @Override
    public void release() {
        // Ignore this method
    }

    @Override
    public int getBufferSize() {
        return ringBuffer.getBufferSize();
    }

    @Override
    public long remainingCapacity() {
        return ringBuffer.remainingCapacity();
    }
}
