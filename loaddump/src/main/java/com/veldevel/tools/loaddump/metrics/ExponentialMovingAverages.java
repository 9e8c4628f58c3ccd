package com.veldevel.tools.loaddump.metrics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * One-minute exponentially weighted moving averages of records and bytes per second. Counts are
 * collected per 5-second interval; each elapsed interval moves the averages toward that interval's
 * rate by the weight a 5-second step has in a one-minute window.
 */
public class ExponentialMovingAverages implements MovingAverages {

    private static final long TICK_INTERVAL = TimeUnit.SECONDS.toNanos(5);
    private static final double INTERVAL_SECONDS = 5.0;
    /**
     * 1 - e^(-5/60) is about 0.0800, so each 5-second tick moves the rate about 8% of the way to
     * that interval's rate.
     */
    private static final double M1_ALPHA = 1 - Math.exp(-INTERVAL_SECONDS / 60.0);

    private final Ewma tpsM1 = new Ewma();
    private final Ewma throughputM1 = new Ewma();
    private final AtomicLong lastTick;
    private final Clock clock;

    public ExponentialMovingAverages() {
        this(Clock.defaultClock());
    }

    public ExponentialMovingAverages(Clock clock) {
        this.clock = clock;
        // The first interval starts at construction, so no tick comes earlier than 5 seconds after
        // it.
        this.lastTick = new AtomicLong(clock.getTick());
    }

    @Override
    public void tickIfNecessary() {
        long oldTick = lastTick.get();
        long newTick = clock.getTick();
        long age = newTick - oldTick;
        // Strictly greater, so a reading exactly 5 seconds old waits for a later call.
        if (age > TICK_INTERVAL) {
            // The new interval starts on the 5-second grid, so a late tick does not shift it.
            long newIntervalStartTick = newTick - age % TICK_INTERVAL;
            // Only the thread that moves lastTick ticks, so no interval is counted twice.
            if (lastTick.compareAndSet(oldTick, newIntervalStartTick)) {
                // Example: an age of 17 s gives 3 ticks and the new interval starts 2 s back. Only
                // the first tick takes the gathered counts; the others see empty intervals and
                // decay the rate toward zero.
                long requiredTicks = age / TICK_INTERVAL;
                for (long i = 0; i < requiredTicks; i++) {
                    tpsM1.tick();
                    throughputM1.tick();
                }
            }
        }
    }

    @Override
    public void updateTps(long n) {
        tpsM1.update(n);
    }

    @Override
    public void updateThroughput(long n) {
        throughputM1.update(n);
    }

    @Override
    public double getTpsM1Rate() {
        return tpsM1.getRate();
    }

    @Override
    public double getThroughputM1Rate() {
        return throughputM1.getRate();
    }

    /**
     * A per-second rate averaged over one minute. The first interval sets the rate directly.
     */
    private static final class Ewma {

        private final LongAdder uncounted = new LongAdder();
        /**
         * Volatile so readers see the rate that tick() last wrote.
         */
        private volatile boolean initialized = false;
        private volatile double rate = 0.0;

        void update(long n) {
            uncounted.add(n);
        }

        void tick() {
            // Counts gathered since the last tick over 5 seconds; for example, 1000 records give
            // 200 per second.
            double instantRate = uncounted.sumThenReset() / INTERVAL_SECONDS;
            if (initialized) {
                rate += M1_ALPHA * (instantRate - rate);
            } else {
                rate = instantRate;
                initialized = true;
            }
        }

        double getRate() {
            return rate;
        }
    }
}
