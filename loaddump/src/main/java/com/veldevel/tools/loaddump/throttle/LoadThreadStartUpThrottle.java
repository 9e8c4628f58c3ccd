/*
 * Paces the start-up of load threads by serialising callers on one reentrant lock and then passing
 * a fixed shared payload through the parent's throttles, a rate limiter and a memory throttle,
 * while the caller's own payload is ignored. A successful acquire or tryAcquire keeps the lock
 * held. A later release on the same thread unlocks once per hold recorded for that thread's name.
 * The per-thread flags show which threads are waiting, and toLogString reports how many are.
 */
package com.veldevel.tools.loaddump.throttle;

import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.model.Payload;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.unit.BinarySizeUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;

/**
 * 用于控制加载任务提交节奏，通过控制提交速度控制内存峰值。
 * <p>{@link JavaOpts#loadThreadStartUpMinIntervalMillis} 定义了提交任务时间间隔的下限值，例如
 * 设置为 10ms（毫秒），则最快 10ms 提交一个任务，10s 最多提交 1000 个任务。
 */
public class LoadThreadStartUpThrottle extends ThrottleCenter {

    /**
     * Every acquire hands this one payload to the parent throttles, so each start-up counts as the
     * same fixed size no matter what the caller passes.
     */
    private static final Payload MOCK_PAYLOAD = new Payload();
    private final Lock syncObject = new ReentrantLock();
    /**
     * Keyed by thread name: set to true on entering an acquire method and to false once that
     * acquire succeeds.
     */
    private final Map<String, Boolean> threadName2Block = new ConcurrentHashMap<>();
    /**
     * How many holds of syncObject each thread name currently has, so that release can undo every
     * reentrant hold.
     */
    private final Map<String, AtomicInteger> threadName2LockCounter = new ConcurrentHashMap<>();

    /**
     * 仅为了限流能正常走下去构建的虚拟事务，没有应用场景
     */
    static {
        // Each acquire therefore counts as 4 bytes and one record against the parent throttles.
        MOCK_PAYLOAD.addByteSize(4L);
        MOCK_PAYLOAD.addRecord(new Record(Collections.singletonList("mock")));
    }

    public LoadThreadStartUpThrottle() {
        this(JavaOpts.loadThreadStartUpMinIntervalMillis);
    }

    /**
     * @param timeSlotMillis 时间间隔，单位毫秒
     */
    public LoadThreadStartUpThrottle(Long timeSlotMillis) {
        // The rate is 1000 / timeSlotMillis. For example, 10 ms gives 100.0000.
        super(Arrays.asList(
                new RateLimiterThrottle(
                        "ThreadSubmitTpsThrottle",
                        getThreadSubmitTps(timeSlotMillis),
                        10L, TimeUnit.SECONDS),
                new MemoryThrottle(
                        "ThreadSubmitMemThrottle",
                        BinarySizeUnit.MB.of(500L),
                        BinarySizeUnit.MB.of(0L),
                        0,
                        100,
                        1)));
    }


    @Override
    public String toLogString() {
        return "Block Threads: " + threadName2Block.values().stream().filter(Boolean.TRUE::equals).count() + super.toLogString();
    }

    @Override
    public String getName() {
        return "ThreadThrottle";
    }

    @Override
    public void acquire(@NonNull Payload payload) throws InterruptedException {
        threadName2Block.put(Thread.currentThread().getName(), true);
        // Only the lock holder waits on the parent throttles. The hold is kept after success and
        // is undone only by release.
        syncObject.lockInterruptibly();
        incrementLockCount();
        try {
            super.acquire(MOCK_PAYLOAD);
            threadName2Block.put(Thread.currentThread().getName(), false);
        } catch (Exception e) {
            syncObject.unlock();
            decrementLockCount();
            throw e;
        }
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload) {
        threadName2Block.put(Thread.currentThread().getName(), true);
        // This does not wait. If another thread owns the lock, the call returns false at once, but
        // a thread that already holds the lock gets it again.
        if (syncObject.tryLock()) {
            incrementLockCount();
            try {
                if (super.tryAcquire(MOCK_PAYLOAD)) {
                    threadName2Block.put(Thread.currentThread().getName(), false);
                    return true;
                } else {
                    releaseLock();
                    return false;
                }
            } catch (Exception e) {
                releaseLock();
                throw e;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload, long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        threadName2Block.put(Thread.currentThread().getName(), true);
        // The time spent waiting for the lock is taken off the budget. For example, with a 2 s
        // timeout and 500 ms spent on the lock, the parent gets 1500 ms.
        long remainMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
        long start = System.currentTimeMillis();
        if (syncObject.tryLock(timeout, unit)) {
            incrementLockCount();
            remainMillis -= (System.currentTimeMillis() - start);
            // If the lock wait used up the whole budget, the hold is undone and false is returned.
            if (remainMillis <= 0) {
                releaseLock();
                return false;
            } else {
                try {
                    if (super.tryAcquire(MOCK_PAYLOAD, remainMillis, TimeUnit.MILLISECONDS)) {
                        threadName2Block.put(Thread.currentThread().getName(), false);
                        return true;
                    } else {
                        releaseLock();
                        return false;
                    }
                } catch (Exception e) {
                    releaseLock();
                    throw e;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public void release(@NonNull Payload payload) {
        // This must run on the acquiring thread, because the lookup goes by the current thread's
        // name and a ReentrantLock can only be unlocked by its owner. One unlock is made per
        // recorded hold.
        AtomicInteger counter = threadName2LockCounter.get(Thread.currentThread().getName());
        if (counter != null && counter.get() > 0) {
            for (int i = counter.get(); i > 0; i--) {
                syncObject.unlock();
                counter.decrementAndGet();
            }
        }
    }

    private void releaseLock() {
        syncObject.unlock();
        decrementLockCount();
    }

    private void incrementLockCount() {
        AtomicInteger counter = threadName2LockCounter.computeIfAbsent(
                Thread.currentThread().getName(), k -> new AtomicInteger(0));
        counter.incrementAndGet();
    }

    /**
     * computeIfAbsent keeps this from failing on a thread that has no entry yet.
     */
    private void decrementLockCount() {
        AtomicInteger counter = threadName2LockCounter.computeIfAbsent(
                Thread.currentThread().getName(), k -> new AtomicInteger(0));
        counter.decrementAndGet();
    }

    private static BigDecimal getThreadSubmitTps(Long timeSlotMillis) {
        // A value of zero or less fails here with IllegalArgumentException.
        Validate.isTrue(timeSlotMillis > 0);
        // The result is rounded HALF_UP to 4 decimals. For example, 3 ms gives 333.3333.
        return new BigDecimal(1000).divide(new BigDecimal(timeSlotMillis),
                4, RoundingMode.HALF_UP);
    }

}
