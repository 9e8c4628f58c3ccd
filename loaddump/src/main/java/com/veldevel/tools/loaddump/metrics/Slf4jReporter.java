package com.veldevel.tools.loaddump.metrics;

import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.nocrala.tools.texttablefmt.BorderStyle;
import org.nocrala.tools.texttablefmt.ShownBorders;
import org.nocrala.tools.texttablefmt.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the meters of a registry at a fixed rate, sorted by name, one table per meter, and once more
 * when it stops (the loader stops it before its summary), so a run shorter than one period still
 * logs its figures.
 * <p>
 * Layout (cmd/ObloaderDebuger.analysisLog reads it back from the INFO log): each meter takes
 * exactly 9 lines, starting with the line that holds its name:
 * <pre>
 * 1. Enqueue Performance Monitor: Total: 1000 Records, 0.10 MB
 * +----------------+----------+------------+--------+
 * |Records/s       |MB/s      |Buffer Slots|Rate    |
 * +----------------+----------+------------+--------+
 * |200.00 Records/s|0.02 MB/s |10 Slots    |1-Minute|
 * +----------------+----------+------------+--------+
 * |180.00 Records/s|0.02 MB/s |            |Mean    |
 * +----------------+----------+------------+--------+
 * (empty line)
 * </pre>
 * So the first data row is 4 lines below the name, and the rows of two meters in a row are 9
 * lines apart. Cells 1, 2 and 3 of a data row split on '|' start with the records per second,
 * the MB per second and the buffer slots.
 */
public class Slf4jReporter {

    private static final Logger log = LoggerFactory.getLogger(Slf4jReporter.class);
    private static final double ONE_MB = 1024.0 * 1024.0;

    private final MetricRegistry registry;
    private final ScheduledExecutorService executor;
    private final boolean shutdownExecutorOnStop;
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Makes the final report run once, however many times stop() is called.
     */
    private boolean stopped;

    private Slf4jReporter(MetricRegistry registry, ScheduledExecutorService executor,
            boolean shutdownExecutorOnStop) {
        this.registry = registry;
        this.executor = executor;
        this.shutdownExecutorOnStop = shutdownExecutorOnStop;
    }

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    public void start(long period, TimeUnit unit) {
        // Never stops by itself; only stop() ends it.
        start(period, unit, () -> false);
    }

    /**
     * Reports every period, the first time after one period. Once the stop event returns true the
     * reporter stops instead of reporting.
     */
    public synchronized void start(long period, TimeUnit unit, Supplier<Boolean> stopEvent) {
        // The future is never cleared, so a second start throws even after stop().
        Preconditions.checkState(scheduledFuture == null, "Reporter already started");
        scheduledFuture = executor.scheduleAtFixedRate(() -> {
            try {
                if (Boolean.TRUE.equals(stopEvent.get())) {
                    // Runs on the executor's own thread. cancel(false) lets this run finish, and
                    // shutdown() starts no new runs.
                    stop();
                    return;
                }
                report();
            } catch (Throwable e) {
                // A throwing run would cancel all later runs of the schedule.
                log.warn("Report metrics failed. Reason: {}", e.getMessage(), e);
            }
        }, period, period, unit);
    }

    public synchronized void stop() {
        if (scheduledFuture != null) {
            // false: a report already running is not interrupted.
            scheduledFuture.cancel(false);
        }
        if (shutdownExecutorOnStop) {
            executor.shutdown();
        }
        if (!stopped) {
            stopped = true;
            // Runs even if start() was never called, so the final figures are logged exactly once.
            report();
        }
    }

    public void report() {
        if (!registry.getMetrics().isEmpty()) {
            // The leading newline puts the first meter name on a line of its own after the log
            // prefix, where the 9-line layout begins.
            log.info("\n{}", format(registry.getMetrics()));
        }
    }

    /**
     * The tables of the metered metrics, in the map's order.
     */
    static String format(Map<String, ? extends Metric> metrics) {
        StringBuilder sb = new StringBuilder(1024);
        for (Map.Entry<String, ? extends Metric> entry : metrics.entrySet()) {
            // Metrics that are not Metered are skipped and get no table.
            if (entry.getValue() instanceof Metered) {
                appendMeter(sb, entry.getKey(), (Metered) entry.getValue());
            }
        }
        return sb.toString();
    }

    private static void appendMeter(StringBuilder sb, String name, Metered meter) {
        Table table = new Table(4, BorderStyle.CLASSIC, ShownBorders.ALL);
        table.addCell("Records/s");
        table.addCell("MB/s");
        table.addCell("Buffer Slots");
        table.addCell("Rate");
        double tpsRate = meter.getOneMinuteTpsRate();
        double meanTpsRate = meter.getMeanTpsRate();
        double meanThroughputRate = meter.getMeanThroughputRate();
        // the moving average has a figure once a 5-second interval has ended: before that (a run
        // shorter than one interval) the mean stands for it
        boolean noAverage = tpsRate == 0.0 && meter.getTps() > 0;
        table.addCell(text("%.2f Records/s", noAverage ? meanTpsRate : tpsRate));
        table.addCell(text("%.2f MB/s", (noAverage ? meanThroughputRate : meter.getOneMinuteThroughputRate()) / ONE_MB));
        // All leaders share this one cell, joined by ", ", so cell 3 of the row holds the whole
        // list.
        table.addCell(String.join(", ", meter.getBuffer()));
        table.addCell("1-Minute");
        table.addCell(text("%.2f Records/s", meanTpsRate));
        table.addCell(text("%.2f MB/s", meanThroughputRate / ONE_MB));
        // The Mean row leaves the slots cell empty to keep 4 cells per row.
        table.addCell("");
        table.addCell("Mean");
        // Nothing is put between the name and "Total:", so the name must bring its own separator,
        // as "...Monitor: " does in the layout.
        sb.append(name).append(text("Total: %d Records, %.2f MB", meter.getTps(), meter.getThroughput() / ONE_MB))
                .append('\n').append(table.render()).append("\n\n");
    }

    private static String text(String pattern, Object... args) {
        // Locale.ROOT keeps the decimal point a '.', which the log parser expects.
        return String.format(Locale.ROOT, pattern, args);
    }

    public static class Builder {

        private final MetricRegistry registry;
        private ScheduledExecutorService executor;
        private boolean shutdownExecutorOnStop = true;

        private Builder(MetricRegistry registry) {
            this.registry = registry;
        }

        public Builder scheduleOn(ScheduledExecutorService executor) {
            this.executor = executor;
            return this;
        }

        /**
         * Whether {@link Slf4jReporter#stop()} also shuts down the executor; true by default.
         */
        public Builder shutdownExecutorOnStop(boolean shutdownExecutorOnStop) {
            this.shutdownExecutorOnStop = shutdownExecutorOnStop;
            return this;
        }

        public Slf4jReporter build() {
            Preconditions.checkNotNull(registry, "registry");
            Preconditions.checkNotNull(executor, "Call scheduleOn first");
            return new Slf4jReporter(registry, executor, shutdownExecutorOnStop);
        }
    }
}
