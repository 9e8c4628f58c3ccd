/*
 * Bounds concurrent work with a semaphore whose permit total grows or shrinks according to heap
 * readings from a JvmMemoryUsageMonitor. Each acquire and release passes the caller's used and
 * total slot counts into a synchronized adaptation step. That step reads the latest snapshot and
 * first shrinks the total when the heap is high and rising fast. Otherwise it grows the total when
 * most permits are in use and the heap is low and steady. Growth is paced by one static rate
 * limiter shared by all instances, so initRateLimiter must run before any grow check. Consecutive
 * growths raise a power-of-two step multiplier until a shrink resets it.
 */
package com.veldevel.tools.loaddump.utils;

import com.google.common.util.concurrent.RateLimiter;
import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor;
import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor.MemorySnapshot;
import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor.TrendInfo;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryAdaptiveSizeLimiter extends Semaphore {

    /**
     * Once var
     */
    private static final Logger log = LoggerFactory.getLogger(MemoryAdaptiveSizeLimiter.class);
    private static RateLimiter INCREASE_SIZE_LIMITER;
    /**
     * Heap free-space floor of 500 MiB; below it the limiter may shrink, and it never grows or
     * boosts.
     */
    private static final long MIN_HEAP_FREE_BYTES = 500 * 1024 * 1024L;

    /**
     * Instance var
     */
    private volatile int continuousExpandRounds = 0;
    private final int maxExpandBoost;
    private final String name;
    /**
     * Holds the intended permit total, because a Semaphore only reports available permits;
     * setMaxSize subtracts it from the new size to know how many permits to add or remove.
     */
    private final AtomicInteger currentSize;
    private final JvmMemoryUsageMonitor memoryUsageMonitor;

    public MemoryAdaptiveSizeLimiter(String name, int permits, int maxExpandBoost,
            @NonNull JvmMemoryUsageMonitor memoryUsageMonitor) {
        super(permits);
        this.maxExpandBoost = maxExpandBoost;
        this.currentSize = new AtomicInteger(permits);
        this.name = name;
        this.memoryUsageMonitor = memoryUsageMonitor;
    }

    /**
     * Allows one growth token per trend window: a 1000 ms sample interval and a 10-sample window
     * give a 10000 ms cooldown and a rate of 0.1 per second, shared by every limiter.
     */
    public static void initRateLimiter(@NonNull JvmMemoryUsageMonitor memoryUsageMonitor) {
        long expandCooldownMillis =
                memoryUsageMonitor.getSampleIntervalMillis() * memoryUsageMonitor.getTrendAnalyzer().getWindowSize();
        double tps = 1000.0d / expandCooldownMillis;
        INCREASE_SIZE_LIMITER = RateLimiter.create(tps);
    }

    /**
     * Applies the difference in permits, e.g. 8 to 6 calls reducePermits(2) and 6 to 10 releases
     * 4. reducePermits does not wait for holders, so available permits can drop below zero and
     * later acquirers block until enough come back. Returns false, changing no permits, when
     * another thread changed the size between the read and the compare-and-set.
     */
    public boolean setMaxSize(int newSize) {
        if (newSize < 1) {
            throw new IllegalArgumentException("Illegal size: " + newSize);
        }
        int oldSize = getCurrentSize();
        if (currentSize.compareAndSet(oldSize, newSize)) {
            int interval = newSize - oldSize;
            if (interval < 0) {
                // Reduce permits
                super.reducePermits(-interval);
            } else {
                // Add permits
                super.release(interval);
            }
            return true;
        }
        return false;
    }

    /**
     * Adapts before blocking, so a full pool can grow and admit this caller; an interrupt while
     * waiting is rethrown unchecked with the interrupt as cause.
     */
    public void acquire(int usedSlots, int totalSlots) {
        adaptLimit(usedSlots, totalSlots);
        try {
            super.acquire();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void release(int usedSlots, int totalSlots) {
        // The permit is freed before the synchronized adaptation, so waiting threads are not held
        // up by the memory check.
        super.release();
        adaptLimit(usedSlots, totalSlots);
    }

    public int getCurrentSize() {
        return currentSize.get();
    }

    /**
     * Synchronized so reading the size, deciding and calling setMaxSize act as one step per
     * instance. Shrinking is checked first and returns, so a single call never both shrinks and
     * grows.
     */
    private synchronized void adaptLimit(int usedSlots, int totalSlots) {
        int currentLimit = getCurrentSize();
        if (currentLimit <= 0) {
            return;
        }
        MemorySnapshot memorySnapshot = this.memoryUsageMonitor.latestSnapshot();
        if (shouldShrinkLimit(memorySnapshot, currentLimit)) {
            int targetLimit = calculateShrinkTarget(currentLimit);
            if (targetLimit < currentLimit && setMaxSize(targetLimit)) {
                log.info("Reset {} size, shrink=[{}->{}], availablePermits={}, memorySnapshot={}",
                        name, currentLimit, targetLimit, availablePermits(), memorySnapshot);
                // The next growth after a shrink starts again with a multiplier of 1.
                continuousExpandRounds = 0;
            }
            return;
        }

        if (shouldIncreaseLimit(memorySnapshot, currentLimit, usedSlots, totalSlots)) {
            int targetLimit = calculateExpandTarget(currentLimit, totalSlots, memorySnapshot);
            if (targetLimit > currentLimit && setMaxSize(targetLimit)) {
                log.info("Reset {} size, increase=[{}->{}], availablePermits={}, expandFactor={}, memorySnapshot={}",
                        name, currentLimit, targetLimit, availablePermits(),
                        getExpandFactor(memorySnapshot), memorySnapshot);
                // Each further growth doubles the multiplier, up to the memory cap.
                continuousExpandRounds++;
            }
        }
    }

    /**
     * Shrinks only when the heap is high and a reliable trend shows at least 10 percent growth per
     * minute; a high but flat heap keeps the limit. A limit of 1 is never shrunk. Free bytes of -1
     * from an unreadable snapshot count as below the floor.
     */
    private boolean shouldShrinkLimit(MemorySnapshot memorySnapshot, int currentLimit) {
        if (currentLimit <= 1) {
            return false;
        }

        TrendInfo memoryTrendInfo = memorySnapshot.getHeapTrend();
        boolean trendRisk = memoryTrendInfo != null && memoryTrendInfo.isReliable()
                && memoryTrendInfo.getGrowthPercentPerMinute() >= 10;

        boolean usageRiskPercent = getHeapUsagePercent(memorySnapshot) >= 85d;
        boolean usageRiskAbsolute = getHeapFreeBytes(memorySnapshot) < MIN_HEAP_FREE_BYTES;
        return (usageRiskPercent || usageRiskAbsolute) && trendRisk;
    }

    private boolean shouldIncreaseLimit(MemorySnapshot memorySnapshot, int currentLimit,
            int used, int totalSlots) {
        if (currentLimit >= totalSlots) {
            return false;
        }
        // With a limit of 10, growth needs at least 8 slots in use (800 >= 800), while 7 gives 700
        // < 800. The long products avoid int overflow.
        if (used <= 0 || used * 100L < currentLimit * 80L) {
            return false;
        }
        // tryAcquire comes last, so a rate token is spent only when every other condition holds.
        return isMemorySafeForExpand(memorySnapshot) && INCREASE_SIZE_LIMITER.tryAcquire();
    }

    /**
     * Stricter than the shrink test. It needs a reliable trend growing at most 5 percent per
     * minute, at least 500 MiB free, and usage from 0 to 80 percent. A -1 usage from an unreadable
     * snapshot fails that range.
     */
    private boolean isMemorySafeForExpand(MemorySnapshot memorySnapshot) {
        TrendInfo memoryTrendInfo = memorySnapshot.getHeapTrend();
        if (memoryTrendInfo == null || !memoryTrendInfo.isReliable()) {
            return false;
        }
        double heapUsagePercent = getHeapUsagePercent(memorySnapshot);
        return getHeapFreeBytes(memorySnapshot) >= MIN_HEAP_FREE_BYTES
                && heapUsagePercent >= 0D && heapUsagePercent <= 80d
                && memoryTrendInfo.getGrowthPercentPerMinute() <= 5d;
    }

    /**
     * Example: limit 16 with factor 4 gives base step 2, boosted step min(16, 8) = 8 and target
     * 24, capped by totalSlots. Limit 3 still steps by 1, and capping the step at the limit keeps
     * one growth to at most a doubling.
     */
    private int calculateExpandTarget(int currentLimit, int totalSlots, MemorySnapshot memorySnapshot) {
        // Base step 12.5%
        int baseStep = Math.max(1, currentLimit / 8);
        int boostFactor = getExpandFactor(memorySnapshot);
        int boostedStep = Math.min(currentLimit, safeMultiply(baseStep, boostFactor));
        int expectedByGrowth = currentLimit + boostedStep;
        return Math.min(totalSlots, expectedByGrowth);
    }

    /**
     * Gives 2 to the power of the smaller of growth count and memory cap, e.g. 3 rounds with cap 2
     * gives 4. The growth log reads it before the count rises, so it reports the factor actually
     * used.
     */
    private int getExpandFactor(MemorySnapshot memorySnapshot) {
        int maxBoostByMemory = calculateMaxExpandBoostByMemory(memorySnapshot);
        int effectiveBoostLevel = Math.min(continuousExpandRounds, maxBoostByMemory);
        return 1 << effectiveBoostLevel;
    }

    /**
     * With maxExpandBoost 3 the cap is 3 up to 45 percent usage, 2 up to 55, 1 up to 65, and 0
     * beyond. Math.max keeps it at 0 for small settings, e.g. maxExpandBoost 1 at 60 percent would
     * otherwise give -1.
     */
    private int calculateMaxExpandBoostByMemory(MemorySnapshot memorySnapshot) {
        if (getHeapFreeBytes(memorySnapshot) < MIN_HEAP_FREE_BYTES) {
            return 0;
        }
        double heapUsagePercent = getHeapUsagePercent(memorySnapshot);
        if (heapUsagePercent < 0D) {
            return 0;
        }
        if (heapUsagePercent <= 45D) {
            return maxExpandBoost;
        }
        int factor = maxExpandBoost - 1;
        if (heapUsagePercent <= 55D) {
            return Math.max(factor, 0);
        }
        factor--;
        if (heapUsagePercent <= 65D) {
            return Math.max(factor, 0);
        }
        factor--;
        if (heapUsagePercent <= 72D) {
            return Math.max(factor, 0);
        }
        return 0;
    }

    /**
     * Example: 10 drops by 2 to 8, 3 by 1 to 2, and 2 to 1; the result stays at least 1, matching
     * setMaxSize's minimum.
     */
    private int calculateShrinkTarget(int currentLimit) {
        // Reduce by 25%, at least 1
        int reduceStep = Math.max(1, currentLimit / 4);
        int target = Math.max(1, currentLimit - reduceStep);
        if (target >= currentLimit) {
            target = Math.max(1, currentLimit - 1);
        }
        return target;
    }

    /**
     * Multiplies in long and saturates at Integer.MAX_VALUE instead of wrapping negative.
     */
    private int safeMultiply(int left, int right) {
        long result = (long) left * right;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private double getHeapUsagePercent(MemorySnapshot memorySnapshot) {
        long heapMaxBytes = memorySnapshot.getHeapMaxBytes();
        long heapUsedBytes = memorySnapshot.getHeapUsedBytes();
        // -1 marks a non-positive max or negative used value; otherwise e.g. 3 GiB used of 4 GiB
        // gives 75.0.
        if (heapMaxBytes <= 0L || heapUsedBytes < 0L) {
            return -1D;
        }
        return heapUsedBytes * 100D / heapMaxBytes;
    }

    private long getHeapFreeBytes(MemorySnapshot memorySnapshot) {
        long heapMaxBytes = memorySnapshot.getHeapMaxBytes();
        long heapUsedBytes = memorySnapshot.getHeapUsedBytes();
        // -1 also covers used above max; callers compare it with the floor, so it reads as too
        // little free heap.
        if (heapMaxBytes <= 0L || heapUsedBytes < 0L || heapUsedBytes > heapMaxBytes) {
            return -1L;
        }
        return heapMaxBytes - heapUsedBytes;
    }
}
