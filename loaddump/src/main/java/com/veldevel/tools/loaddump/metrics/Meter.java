/*
 * Accumulates operation counts and bytes, and keeps the latest slot count for each leader key. It
 * reports totals, lifetime mean rates and one-minute moving-average rates. mark ticks the moving
 * averages before adding new counts, and the one-minute getters tick before reading, so idle time
 * is decayed first. Mean rates divide totals by clock ticks elapsed since construction, treated as
 * nanoseconds.
 */
package com.veldevel.tools.loaddump.metrics;

import com.veldevel.tools.loaddump.common.JavaOpts;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.collections4.MapUtils;

public class Meter implements Metered {

    private static final long NANOS_PER_SECOND = 1000000000L;

    private final MovingAverages movingAverages;
    private final LongAdder tps = new LongAdder();
    private final Map<String, AtomicLong> bufferMap = new ConcurrentHashMap<>();
    private final LongAdder throughput = new LongAdder();
    private final long startTime;
    private final Clock clock;

    public Meter(MovingAverages movingAverages) {
        this(movingAverages, Clock.defaultClock());
    }

    public Meter() {
        this(Clock.defaultClock());
    }

    public Meter(Clock clock) {
        this(new ExponentialMovingAverages(clock), clock);
    }

    public Meter(MovingAverages movingAverages, Clock clock) {
        this.movingAverages = movingAverages;
        this.clock = clock;
        // The reference point for both mean-rate calculations.
        this.startTime = this.clock.getTick();
    }

    public void mark(long n, long bytes, long slots) {
        // Uses a fixed default leader key when the caller has none.
        mark("0.0.0.0", n, bytes, slots);
    }

    public void mark(String leader, long count, long bytes, long slots) {
        movingAverages.tickIfNecessary();
        tps.add(count);
        throughput.add(bytes);
        movingAverages.updateTps(count);
        movingAverages.updateThroughput(bytes);
        // The slot count is overwritten, not added, so each leader keeps only its most recently
        // reported value.
        AtomicLong buffer = bufferMap.getOrDefault(leader, new AtomicLong());
        buffer.set(slots);
        bufferMap.putIfAbsent(leader, buffer);
    }

    @Override
    public long getTps() {
        return tps.sum();
    }

    @Override
    public long getThroughput() {
        return throughput.sum();
    }

    @Override
    public String[] getBuffer() {
        // Before any mark, returns a single "N/A" entry.
        if (MapUtils.isEmpty(bufferMap)) {
            return new String[] {"N/A"};
        }
        int index = 0;
        StringBuilder sb = new StringBuilder(256);
        String[] buffer = new String[bufferMap.size()];
        Iterator<Map.Entry<String, AtomicLong>> iter = bufferMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, AtomicLong> entry = iter.next();
            String host = entry.getKey();
            if (JavaOpts.isDebugable && host != null && bufferMap.size() > 1) {
                if (host.contains(".")) {
                    host = "*.*.*." + host.split("[\\.]")[3];
                }
                sb.append("[").append(host).append("] ");
            }
            // AtomicLong prints its number, giving entries such as "[*.*.*.3] 16 Slots".
            sb.append(entry.getValue()).append(" Slots");
            buffer[index++] = sb.toString();
            sb.setLength(0);
        }
        return buffer;
    }

    @Override
    public double getMeanTpsRate() {
        double tps = getTps();
        // A zero total returns 0 without reading the clock, so there is no division by a possibly
        // zero elapsed time.
        if (tps == 0.0) {
            return 0.0;
        } else {
            double elapsed = (clock.getTick() - startTime);
            // Ticks are nanoseconds, so for example 5,000 operations over 2,000,000,000 ns give
            // 2,500 per second.
            return tps / elapsed * NANOS_PER_SECOND;
        }
    }

    @Override
    public double getMeanThroughputRate() {
        double throughput = getThroughput();
        if (throughput == 0.0) {
            return 0.0;
        } else {
            double elapsed = (clock.getTick() - startTime);
            return throughput / elapsed * NANOS_PER_SECOND;
        }
    }

    @Override
    public double getOneMinuteTpsRate() {
        // Ticking first decays any intervals that passed without a mark, so an idle meter's rate
        // falls.
        movingAverages.tickIfNecessary();
        return movingAverages.getTpsM1Rate();
    }

    @Override
    public double getOneMinuteThroughputRate() {
        // Same tick-then-read order as the TPS rate, applied to the byte averages.
        movingAverages.tickIfNecessary();
        return movingAverages.getThroughputM1Rate();
    }
}
