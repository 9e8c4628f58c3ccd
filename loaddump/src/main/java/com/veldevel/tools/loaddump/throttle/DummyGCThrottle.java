/*
 * A throttle that grants every acquire at once and does nothing on release or close. Its only
 * output is a log line listing each JVM garbage collector with its collection count and
 * accumulated collection time, formatted as hours, minutes and seconds.
 */
package com.veldevel.tools.loaddump.throttle;

import com.veldevel.tools.loaddump.common.model.Payload;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Does not throttle any load requests; only reports GC statistics in {@link #toLogString()}.
 */
public class DummyGCThrottle implements Throttle {

    @Override
    public String getName() {
        return "DummyGCThrottle";
    }

    @Override
    public String toLogString() {
        // Writes one line per collector bean, each prefixed by a newline and a tab, with
        // fixed-width columns.
        return "\n\t" + ManagementFactory.getGarbageCollectorMXBeans().stream()
                .map(gc -> String.format("Name: %22s \t GC Count: %5s \t GC Cost: %15s",
                        gc.getName(), gc.getCollectionCount(),
                        DurationFormatUtils.formatDurationHMS(gc.getCollectionTime())))
                .collect(Collectors.joining("\n\t"));
    }

    @Override
    public void acquire(@NonNull Payload payload) {}

    @Override
    public boolean tryAcquire(@NonNull Payload payload) {
        return true;
    }

    /**
     * Returns true without waiting, so the timeout and unit are never read.
     */
    @Override
    public boolean tryAcquire(@NonNull Payload payload, long timeout,
            @NonNull TimeUnit unit) {
        return true;
    }

    @Override
    public void release(@NonNull Payload payload) {}

    @Override
    public void close() throws Exception {}

}
