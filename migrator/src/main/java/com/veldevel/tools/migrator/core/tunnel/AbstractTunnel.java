/*
 * Base for a typed hand-off channel between the producer and consumer threads of a job. put and
 * take first refuse work if the calling thread's interrupt flag is set, by throwing
 * JobInterruptedException, and otherwise delegate to the subclass's putInternal and takeInternal.
 * Producer and consumer counts are atomics, so several threads can register and deregister
 * concurrently; isProducerEmpty reports when producer registrations are back at zero.
 */
package com.veldevel.tools.migrator.core.tunnel;

import com.veldevel.tools.migrator.common.exception.JobInterruptedException;
import com.veldevel.tools.migrator.core.meta.JobMeta;

import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractTunnel<T> {
    private AtomicLong producerCount = new AtomicLong(0);
    private AtomicLong consumerCount = new AtomicLong(0);
    protected JobMeta jobMeta = null;

    public AbstractTunnel(JobMeta jobMeta) {
        this.jobMeta = jobMeta;
    }

    public void incProducer() {
        producerCount.incrementAndGet();
    }

    public void decProducer() {
        producerCount.decrementAndGet();
    }

    public boolean isProducerEmpty() {
        return producerCount.get() == 0;
    }


    public void incConsumer() {
        consumerCount.incrementAndGet();
    }

    public void decConsumer() {
        consumerCount.decrementAndGet();
    }

    public JobMeta getJobMeta() {
        return jobMeta;
    }

    public T take() throws InterruptedException {
        // isInterrupted does not clear the flag, so later blocking calls on this thread still see
        // the interrupt.
        if (Thread.currentThread().isInterrupted()) {
            throw new JobInterruptedException("job is interrupted, stop running");
        }
        return takeInternal();
    }

    public abstract T takeInternal() throws InterruptedException;

    public void put(T t) throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new JobInterruptedException("job is interrupted, stop running");
        }
        putInternal(t);
    }

    public abstract void putInternal(T t) throws InterruptedException;

    public void report() {
    }
}
