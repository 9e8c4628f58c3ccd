/*
 * Slows loading as the JVM heap fills. At construction it reads the heap maximum from a memory
 * monitor and builds a stepwise table mapping used-heap bytes to a deny percent. Each tryAcquire
 * looks up the current used heap in that table and refuses with that probability. Acquisition
 * holds no state, so release and close do nothing, and blocking calls retry every 100 ms through
 * the base class.
 */
package com.veldevel.tools.loaddump.throttle;

import com.veldevel.tools.loaddump.common.model.Payload;
import com.veldevel.tools.loaddump.common.unit.BinarySize;
import com.veldevel.tools.loaddump.common.unit.BinarySizeUnit;
import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

public class MemoryThrottle extends AbstractReentrantThrottle {

    /**
     * Heap that must remain below the start of the ramp; construction fails if less than this is
     * left.
     */
    private static final BinarySize ABSOLUTELY_AVAILABLE_MEMORY = BinarySizeUnit.MB.of(200L);
    private static final int DENY_PERCENT_GRADIENT = 1;
    private static final int MAX_DENY_PERCENT = 99;
    private static final int MIN_DENY_PERCENT = 0;

    private final String name;
    private final JvmMemoryUsageMonitor memoryUsageMonitor;
    /**
     * Ascending (usedBytes, denyPercent) pairs. The first is the ramp start with the minimum
     * percent, the last is the ramp end with the maximum, and the steps lie in between.
     */
    private final List<Pair<Long, Integer>> heapDenyPercentTable;

    /**
     * With these defaults the ramp ends 300 MB below the heap maximum and starts 200 MB below
     * that, rising 1 percent per step. For example, a 1024 MB heap gives a ramp from 524 MB to 724
     * MB of used heap.
     */
    public MemoryThrottle(JvmMemoryUsageMonitor memoryUsageMonitor) {
        this("MemoryThrottle",
                BinarySizeUnit.MB.of(300L),
                BinarySizeUnit.MB.of(200L),
                0,
                99,
                1, memoryUsageMonitor);
    }

    /**
     * Builds a table mapping used heap bytes to a deny percent. The deny percent grows from
     * {@code minDenyPercent} at {@code heapMax - notAvailableMemorySize - possibleAvailableMemorySize} up to
     * {@code maxDenyPercent} at {@code heapMax - notAvailableMemorySize}. An {@link IllegalArgumentException} is
     * thrown if less than {@link MemoryThrottle#ABSOLUTELY_AVAILABLE_MEMORY} would remain below that range.
     *
     * @param notAvailableMemorySize cannot be null
     * @param possibleAvailableMemorySize cannot be null
     */
    private MemoryThrottle(@NonNull String name,
            @NonNull BinarySize notAvailableMemorySize,
            @NonNull BinarySize possibleAvailableMemorySize,
            int minDenyPercent, int maxDenyPercent, int denyPercentGradient,
            JvmMemoryUsageMonitor memoryUsageMonitor) {
        this.memoryUsageMonitor = memoryUsageMonitor;
        this.name = name;
        this.heapDenyPercentTable = getDenyPercentTable(
                notAvailableMemorySize.convert(BinarySizeUnit.B).getSizeDigit(),
                possibleAvailableMemorySize.convert(BinarySizeUnit.B).getSizeDigit(),
                minDenyPercent, maxDenyPercent, denyPercentGradient);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toLogString() {
        // Reports the latest snapshot together with the deny percent recomputed from current heap
        // use.
        return memoryUsageMonitor.latestSnapshot() + ", Block Possible: " + getDenyPercent() + " %";
    }

    @Override
    protected long pollingDuration() {
        return 100L;
    }

    @Override
    public boolean tryAcquire(@NonNull Payload payload) {
        // Ignores the payload; the decision depends only on heap use at the moment of the call.
        return permits();
    }

    @Override
    public void release(@NonNull Payload payload) {}

    @Override
    public void close() throws Exception {}

    private boolean permits() {
        // nextInt(100) is uniform over 0..99, so a percent of 30 refuses 30 of the 100 draws. A
        // percent of 0 always permits, and 99 permits only on a draw of 99.
        return new Random().nextInt(100) >= getDenyPercent();
    }

    private List<Pair<Long, Integer>> getDenyPercentTable(
            long notAvailableMemorySize, long possibleAvailableMemorySize,
            int minDenyPercent, int maxDenyPercent, int denyPercentGradient) {
        // The heap maximum is read once, so the table stays fixed for the life of the throttle.
        long max = currentHeapMaxBytes();
        long right = max - notAvailableMemorySize;
        long left = right - possibleAvailableMemorySize;
        long interval = left - ABSOLUTELY_AVAILABLE_MEMORY.convert(BinarySizeUnit.B).getSizeDigit();
        // Fails when the ramp start lies less than 200 MB above zero. For example, a 600 MB heap
        // gives left = 100 MB and interval = -100 MB, and the message asks for at least 700 MB.
        if (interval < 0) {
            long minHeapMem = max - interval;
            throw new IllegalArgumentException(
                    "Jvm Heap size is too small: " + BinarySizeUnit.B.of(max)
                            + ", at least " + BinarySizeUnit.B.of(minHeapMem));
        }
        // Step width is the gradient as a percent of the ramp span; a 200 MB span with gradient 1
        // gives exactly 2 MiB. A span that rounds to zero still gets a step of one byte.
        long step = Math.round((right - left) * denyPercentGradient / 100.0D);
        step = step <= 0 ? 1 : step;
        List<Pair<Long, Integer>> list = new ArrayList<>();
        list.add(Pair.of(left, minDenyPercent));
        long endpoint = left + step;
        int denyPercent = minDenyPercent + denyPercentGradient;
        // Middle entries stop at whichever comes first, the ramp end or the maximum percent, so
        // the last pair is always (right, maxDenyPercent). With the defaults, percents 1 to 98
        // fill the middle, making 100 pairs in all.
        while (endpoint < right && denyPercent < maxDenyPercent) {
            list.add(Pair.of(endpoint, denyPercent));
            endpoint += step;
            denyPercent += denyPercentGradient;
        }
        list.add(Pair.of(right, maxDenyPercent));
        return list;
    }

    /**
     * At or below the first endpoint this returns the minimum, and at or past the last it returns
     * the maximum. Otherwise it returns the first middle entry whose endpoint is at least the used
     * bytes. With a 1024 MB heap, 525 MB used maps to the 526 MB entry, which is 1%.
     */
    private Integer getDenyPercent() {
        long heapUsedBytes = currentHeapUsedBytes();
        Pair<Long, Integer> p = heapDenyPercentTable.get(0);
        if (heapUsedBytes <= p.getLeft()) {
            return p.getValue();
        }
        final int size = heapDenyPercentTable.size();
        Pair<Long, Integer> right = heapDenyPercentTable.get(size - 1);
        if (heapUsedBytes >= right.getLeft()) {
            return right.getValue();
        }
        for (int i = 1; i < size - 1; i++) {
            p = heapDenyPercentTable.get(i);
            if (p.getLeft() >= heapUsedBytes) {
                return p.getValue();
            }
        }
        return right.getValue();
    }

    private long currentHeapMaxBytes() {
        return memoryUsageMonitor.latestSnapshot().getHeapMaxBytes();
    }

    private long currentHeapUsedBytes() {
        return memoryUsageMonitor.latestSnapshot().getHeapUsedBytes();
    }

}
