/*
 * Builds and owns one multi-producer Disruptor ring buffer, worker pool and executor per leader
 * server, keyed by server address in three concurrent maps. register creates the buffer with a
 * wait strategy picked from the CPU count, gates it on the writers' sequences, starts the writers
 * on the supplied executor, and stores either a plain or a memory-adaptive wrapper. Producers then
 * obtain that wrapper through getBuffer, which falls back to another server's buffer for unknown
 * servers or, when rebalancing is on, diverts away from a full one. halt and drainAndHalt stop
 * every registered executor and pool, either abruptly or after queued events are consumed.
 */
package com.veldevel.tools.loaddump.ringbuffer;

import com.google.common.base.Preconditions;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.LiteBlockingWaitStrategy;
import com.lmax.disruptor.PhasedBackoffWaitStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.WorkerPool;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.loader.writer.AbstractOceanBaseWriter;
import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ring buffer group, one ring buffer and worker pool per leader server.
 */
public class RingBufferGroup {

    private static final Logger log = LoggerFactory.getLogger(RingBufferGroup.class);

    // Ring buffer capacity
    private final int capacity;
    // Pool size
    private final int threads;
    /**
     * Decides the wrapper type only when JavaOpts.autoResizeBuffer is null; see
     * getInsertionBuffer.
     */
    private final boolean bufferSizeByDefault;

    // Writer thread pool group, associated with leader server
    private final Map<String, ThreadPoolExecutor> executorGroup;
    // Writer pool group, associated with leader server
    private final Map<String, WorkerPool<Insertion>> workerGroup;
    /**
     * Shared by every memory-adaptive wrapper this group creates.
     */
    private final JvmMemoryUsageMonitor memoryUsageMonitor;
    // Buffer group, associated with leader server
    private final Map<String, InsertionBuffer<Insertion>> bufferGroup;

    public RingBufferGroup(int capacity, int threads, boolean bufferSizeByDefault,
                           JvmMemoryUsageMonitor memoryUsageMonitor) {
        this.bufferSizeByDefault = bufferSizeByDefault;
        this.threads = threads;
        this.capacity = capacity;
        this.workerGroup = new ConcurrentHashMap<>();
        this.bufferGroup = new ConcurrentHashMap<>();
        this.executorGroup = new ConcurrentHashMap<>();
        this.memoryUsageMonitor = memoryUsageMonitor;
    }

    /**
     * Register a group of writers for a specific server
     *
     * @param leaderServer ob leader server address
     * @param writers array of writer
     */
    public void register(String leaderServer, AbstractOceanBaseWriter[] writers, ThreadPoolExecutor executor) {
        Preconditions.checkArgument(StringUtils.isNotBlank(leaderServer), "The leader server is null");
        Preconditions.checkArgument(writers != null && writers.length > 0, "The writers is null");
        Preconditions.checkArgument(executor != null, "The thread pool is null");
        // Find appropriate wait strategy
        WaitStrategy waitStrategy = findBestWaitStrategy();
        // Ring buffer
        EventFactory<Insertion> factory = new InsertionEventFactory();
        // Disruptor requires capacity to be a power of two and throws IllegalArgumentException
        // otherwise; the multi-producer sequencer lets several threads claim slots concurrently.
        RingBuffer<Insertion> buffer = RingBuffer.createMultiProducer(factory, capacity, waitStrategy);
        log.info("Create {} slots for ring buffer and leader server [{}] succeed.", capacity, leaderServer);

        /*
         * The root barrier, which regulates the rate for the ring buffer. The worker pool of the server subscribes
         * this barrier.
         */
        SequenceBarrier barrier = buffer.newBarrier();
        // Exception handler for ring buffer
        Slf4jExceptionHandler handler = new Slf4jExceptionHandler();
        // Register workers
        WorkerPool<Insertion> pool = new WorkerPool<>(buffer, barrier, handler, writers);
        // Gating on the workers' sequences stops producers from wrapping around onto slots the
        // writers have not yet consumed; without it next() could overwrite unprocessed insertions.
        buffer.addGatingSequences(pool.getWorkerSequences());
        pool.start(executor);

        // putIfAbsent keeps the entries of an earlier registration for the same server in place.
        workerGroup.putIfAbsent(leaderServer, pool);
        InsertionBuffer<Insertion> insertionBuffer = getInsertionBuffer(buffer);
        log.info("Use {} as insertion buffer", ClassUtils.getAbbreviatedName(insertionBuffer.getClass(), 5));
        bufferGroup.putIfAbsent(leaderServer, insertionBuffer);
        executorGroup.putIfAbsent(leaderServer, executor);
    }

    /**
     * Find best wait strategy, according to the available cpu count.
     */
    public static WaitStrategy findBestWaitStrategy() {
        // The system property parallel.count overrides the detected CPU count; e.g.
        // -Dparallel.count=32 selects SleepingWaitStrategy.
        int cores = Integer.getInteger("parallel.count", Constants.AVAILABLE_CPUS);
        WaitStrategy waitStrategy;
        // Below 16 cores consumers block on a lock and condition, which uses the least CPU; from
        // 16 to 47 they spin, yield, then sleep briefly; at 48 or more they spin and yield for 100
        // ns each before falling back to blocking.
        if (cores < 16) {
            waitStrategy = new LiteBlockingWaitStrategy();
        } else if (cores < 48) {
            waitStrategy = new SleepingWaitStrategy();
        } else {
            waitStrategy = new PhasedBackoffWaitStrategy(100, 100, TimeUnit.NANOSECONDS, new BlockingWaitStrategy());
        }
        log.info("Use {} as available cpu(s) is {}", ClassUtils.getAbbreviatedName(waitStrategy.getClass(), 5), cores);
        return waitStrategy;
    }

    /**
     * Get the insertion buffer of a leader server
     *
     * @param leaderServer leader ob server address
     * @return insertion buffer
     */
    public InsertionBuffer<Insertion> getBuffer(String leaderServer) {
        Preconditions.checkArgument(leaderServer != null, "Input leader server is null");
        InsertionBuffer<Insertion> buffer = bufferGroup.get(leaderServer);
        if (buffer == null) {
            // The buffer of leader server is unregistered
            Optional<InsertionBuffer<Insertion>> bufferOptional = bufferGroup.values().stream().findFirst();
            if (bufferOptional.isPresent()) {
                buffer = bufferOptional.get();
            }
        }
        Preconditions.checkState(buffer != null, "The buffer: [%s] is unregistered", leaderServer);
        // Rebalancing is tried only when the chosen buffer has zero free slots, so the first entry
        // in map order with any free slot wins, e.g. remaining 0 against 5 picks the latter; if
        // every buffer is full the original one is returned.
        if (JavaOpts.isRebalanceImport && buffer.remainingCapacity() == 0) {
            // The buffer does not have any free slots now, find an idle one if available
            for (Map.Entry<String, InsertionBuffer<Insertion>> entry : bufferGroup.entrySet()) {
                if (entry.getValue().remainingCapacity() > buffer.remainingCapacity()) {
                    log.debug("The buffer: [{}] is full, rebalance to an idle buffer: [{}]",
                        leaderServer, entry.getKey());
                    return entry.getValue();
                }
            }
        }
        return buffer;
    }

    /**
     * Halt writing pool
     */
    public void halt() {
        // shutdownNow interrupts running writer threads and drops queued tasks; each failure is
        // only logged, so the remaining executors and pools are still stopped.
        executorGroup.values().stream().filter(Objects::nonNull).forEach(e -> {
            try {
                e.shutdownNow();
            } catch (Exception ex) {
                log.warn("Shutdown executor group now failed, ignore it", ex);
            }
        });
        // WorkerPool.halt stops each worker at the end of its current cycle without waiting for
        // unconsumed events.
        workerGroup.values().stream()
                .filter(Objects::nonNull)
                .forEach(w -> {
                    try {
                        w.halt();
                    } catch (Exception e) {
                        log.warn("Halt worker group failed, ignore it", e);
                    }
                });
        log.info("Halt all workers immediately at the end of their current cycle");
    }

    /**
     * Graceful counterpart of halt: executors stop accepting new tasks but let running writers
     * continue, and each pool waits until its workers have consumed every published event before
     * halting them.
     */
    public void drainAndHalt() {
        executorGroup.values().stream().filter(Objects::nonNull).forEach(e -> {
            try {
                e.shutdown();
            } catch (Exception ex) {
                log.warn("Shutdown executor group failed, ignore it", ex);
            }
        });
        workerGroup.values().stream()
                .filter(Objects::nonNull)
                .forEach(w -> {
                    try {
                        w.drainAndHalt();
                    } catch (Exception ex) {
                        log.warn("Drain and halt worker group failed, ignore it", ex);
                    }
                });
        log.debug("Drain and halt the worker group finished");
    }

    private InsertionBuffer<Insertion> getInsertionBuffer(RingBuffer<Insertion> buffer) {
        // An explicit TRUE or FALSE in JavaOpts decides the wrapper; only null defers to
        // bufferSizeByDefault.
        if (Boolean.TRUE.equals(JavaOpts.autoResizeBuffer)) {
            return new MemoryAdaptiveRingBuffer<>(buffer, memoryUsageMonitor);
        } else if (Boolean.FALSE.equals(JavaOpts.autoResizeBuffer)) {
            return new NativeRingBuffer<>(buffer);
        }
        return bufferSizeByDefault ? new MemoryAdaptiveRingBuffer<>(buffer, memoryUsageMonitor)
                : new NativeRingBuffer<>(buffer);
    }

    public int getCapacity() {
        return capacity;
    }

    public int getThreads() {
        return threads;
    }
}
