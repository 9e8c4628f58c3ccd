package com.veldevel.tools.loaddump.metrics;

import java.util.Collections;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Named meters of one load or dump. Names are kept sorted, so a reporter lists them by name (the
 * loader registers "2. Dequeue..." before "1. Enqueue...").
 */
public class MetricRegistry implements MetricSet {

    private final ConcurrentSkipListMap<String, Meter> meters = new ConcurrentSkipListMap<>();

    /**
     * Returns the meter of the name, creating it on first use.
     */
    public Meter meter(String name) {
        // Callers racing on a new name all get the meter that is stored, though an extra Meter may
        // be built and dropped.
        return meters.computeIfAbsent(name, n -> new Meter());
    }

    /**
     * @return a read-only view of the meters, sorted by name
     */
    @Override
    public SortedMap<String, Metric> getMetrics() {
        // A live view, so meters registered later appear in it.
        return Collections.unmodifiableSortedMap(meters);
    }
}
