/*
 * Caps how much memory callers may reserve at once, counted as permits of a SemaphoreLimiter sized
 * to 80% of the JVM's max heap. alloc takes permits and free returns them, so each alloc needs a
 * matching free of the same size.
 */
package com.veldevel.tools.loaddump.manager;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.concurrent.SemaphoreLimiter;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.vmoption.JavaOpts;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryManager {

    private static final Logger log = LoggerFactory.getLogger(MemoryManager.class);

    private static final Double SAFE_MEMORY_FACTOR = 0.8;
    private static final Long MAX_HEAP_LIMIT = 48L * 1024 * 1024 * 1024;

    /**
     * Limits memory allocation to Heap * SAFE_MEMORY_FACTOR, counted in kilobytes when the safe heap does not fit
     * into an int.
     */

    private final boolean useKilobyte;
    private final SemaphoreLimiter semaphoreLimiter;

    public MemoryManager() {
        long jvmHeapSize = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
        // Startup fails unless the max heap is under 48 GiB.
        Preconditions.checkState(jvmHeapSize < MAX_HEAP_LIMIT, "Heap memory exceeds limit. -Xmx must less than 48G");
        double safeHeapSize = Math.floor(jvmHeapSize * SAFE_MEMORY_FACTOR);
        log.info("Bootstrap with Max Heap: {}, Safe Heap: {}", FileUtils.byteCountToDisplaySize(jvmHeapSize),
                FileUtils.byteCountToDisplaySize(safeHeapSize));

        // The limiter counts in an int, so a safe heap above Integer.MAX_VALUE - 1 bytes is
        // counted in kilobytes: a 4 GiB heap gives 3435973836 safe bytes, hence 3355443 permits.
        useKilobyte = safeHeapSize > Integer.MAX_VALUE - 1;
        int maxHeapSize = (int) (safeHeapSize > Integer.MAX_VALUE - 1 ? safeHeapSize / 1024 : safeHeapSize);
        semaphoreLimiter = new SemaphoreLimiter(maxHeapSize);
    }

    public void alloc(long byteSize) throws Exception {
        if (!JavaOpts.isDisableMemoryCheck) {
            // In kilobyte mode the size is divided by 1024 and rounded down, so a request under
            // 1024 bytes takes no permits.
            int allocBytes = (int) (useKilobyte ? byteSize / 1024 : byteSize);
            semaphoreLimiter.acquire(allocBytes);
        }
    }

    public void free(long byteSize) {
        if (!JavaOpts.isDisableMemoryCheck) {
            // Uses the same conversion as alloc, so a matching free returns exactly the permits
            // that were taken.
            int freeBytes = (int) (useKilobyte ? byteSize / 1024 : byteSize);
            semaphoreLimiter.release(freeBytes);
        }
    }
}
