package com.veldevel.tools.loaddump.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class Slf4jReporterTest {

    private static final String ENQUEUE = "1. Enqueue Performance Monitor: ";
    private static final String DEQUEUE = "2. Dequeue Performance Monitor: ";

    /**
     * The loader's two meters, read back the way cmd/ObloaderDebuger.analysisLog reads the INFO
     * log: the enqueue row 4 lines below the line holding "1. Enqueue Performance Monitor:", the
     * dequeue row 9 lines further, cells 1..3 split on '|' starting with rows/s, MB/s and slots.
     */
    @Test
    void loaderMetersKeepTheLayoutThePreCheckParses() {
        MetricRegistry registry = new MetricRegistry();
        // the loader registers the dequeue meter first; the report lists them by name
        registry.meter(DEQUEUE);
        registry.meter(ENQUEUE);
        // The "1. " and "2. " prefixes make name order the report order; a rename that breaks that
        // sort would move the rows the log pre-check reads by line offset.
        assertEquals(Arrays.asList(ENQUEUE, DEQUEUE), Arrays.asList(registry.getMetrics().keySet().toArray()));

        AtomicLong now = new AtomicLong();
        // A hand-driven tick lets the test step time exactly, so every rate below is a fixed
        // number rather than timing-dependent.
        Clock clock = new Clock() {
            @Override
            public long getTick() {
                return now.get();
            }
        };
        // A sorted map, like the registry, so format lists the enqueue meter before the dequeue
        // meter.
        SortedMap<String, Meter> meters = new TreeMap<>();
        meters.put(DEQUEUE, new Meter(clock));
        meters.put(ENQUEUE, new Meter(clock));
        // 1000 records, 2 * 1024 * 1024 bytes (shown as 2 MB) and 7 slots; the dequeue meter gets
        // half the records and bytes with 3 slots.
        meters.get(ENQUEUE).mark(1000, 2 * 1024 * 1024, 7);
        meters.get(DEQUEUE).mark(500, 1024 * 1024, 3);
        // Two seconds in, short of the first 5-second interval.
        now.addAndGet(TimeUnit.SECONDS.toNanos(2));
        // no 5-second interval has ended yet: the 1-Minute row shows the mean, 1000 records / 2 s
        assertTrue(Slf4jReporter.format(meters).split("\n")[4].startsWith("|500.00 Records/s"));
        // Eight seconds in total: one 5-second interval has ended and 3 seconds of the next have
        // passed.
        now.addAndGet(TimeUnit.SECONDS.toNanos(6));
        String report = Slf4jReporter.format(meters);

        // a line of another logger before the report, and the log prefix on its first line
        Iterator<String> iter = Arrays.asList(("[INFO] [main] [Other] started\n"
                + "[2024-01-01 00:00:00.000] [INFO] [log-reporter-0] [Slf4jReporter] \n" + report)
                .split("\n")).iterator();
        // These stay null if the marker line is never found, so the asserts below then fail on a
        // null array.
        String[] enqMetrics = null;
        String[] deqMetrics = null;
        while (iter.hasNext()) {
            String line = iter.next();
            if (line.contains("1. Enqueue Performance Monitor:")) {
                // Stops early at the end of input, so a short report leaves line on whatever was
                // read last instead of throwing.
                for (int i = 0; i < 4 && iter.hasNext(); i++) {
                    line = iter.next();
                }
                enqMetrics = line.split("\\|");
                // Nine lines counted on from the enqueue row, not from the marker line.
                for (int i = 0; i < 9 && iter.hasNext(); i++) {
                    line = iter.next();
                }
                deqMetrics = line.split("\\|");
            }
        }
        // one 5-second interval has ended, holding all counts: 1000 records / 5 s, 2 MB / 5 s
        assertEquals(200.0, leadingNumber(enqMetrics[1]), 0.001);
        assertEquals(0.4, leadingNumber(enqMetrics[2]), 0.001);
        assertEquals("7 Slots", enqMetrics[3].trim());
        assertEquals(100.0, leadingNumber(deqMetrics[1]), 0.001);
        assertEquals(0.2, leadingNumber(deqMetrics[2]), 0.001);
        assertEquals("3 Slots", deqMetrics[3].trim());
        // the mean row covers the whole 8 s
        assertTrue(report.contains("|62.50 Records/s"), report);
        // The total counts every mark regardless of intervals; 1024 * 1024 bytes prints as 1.00
        // MB.
        assertTrue(report.contains(DEQUEUE + "Total: 500 Records, 1.00 MB"), report);
    }

    @Test
    void stopEventStopsTheReporterAndItsExecutor() throws Exception {
        // With shutdownExecutorOnStop(true) the reporter owns this executor; the stop check
        // returns true at once, so the first run stops both.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Slf4jReporter.forRegistry(new MetricRegistry()).scheduleOn(executor).shutdownExecutorOnStop(true).build()
                .start(10, TimeUnit.MILLISECONDS, () -> true);
        // True only if the executor actually terminated within 5 s.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    /**
     * First whitespace-separated token of the trimmed cell, e.g. " 200.00 Records/s " gives 200.0;
     * a cell that starts with a unit throws NumberFormatException.
     */
    private static double leadingNumber(String cell) {
        return Double.parseDouble(cell.trim().split("\\s")[0]);
    }
}
