package com.veldevel.tools.migrator.core.tunnel;

import com.veldevel.tools.migrator.core.meta.JobMeta;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded blocking queue between the runners of a job: a put waits while the queue is full, a
 * take waits at most a second and then gives null, so that a consumer can look at the job's stop
 * flag and at its producers.
 */
public class BufferTunnel<T> extends AbstractTunnel<T> {
    private static final int CAPACITY = 32;
    private static final long TAKE_TIMEOUT_MS = 1000L;

    protected final BlockingQueue<T> queue = new LinkedBlockingQueue<>(CAPACITY);

    public BufferTunnel(JobMeta jobMeta) {
        super(jobMeta);
    }

    @Override
    public void putInternal(T t) throws InterruptedException {
        // LinkedBlockingQueue rejects null, so a null item throws NullPointerException; this keeps
        // null free to mean a timed-out take.
        queue.put(t);
    }

    @Override
    public T takeInternal() throws InterruptedException {
        // Null only means a second passed with nothing queued, not that the stream has ended;
        // isDrained tells the two apart.
        return queue.poll(TAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * True once every producer has left and nothing is queued: no more items will come. The
     * producers are looked at first, so an item put just before the last producer left is seen.
     */
    public boolean isDrained() {
        return isProducerEmpty() && queue.isEmpty();
    }
}
