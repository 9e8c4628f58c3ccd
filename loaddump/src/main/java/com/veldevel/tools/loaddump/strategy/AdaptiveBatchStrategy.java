/*
 * Picks a batch row count for a table so a batch stays near a 64 KB ceiling. getBatchSize settles
 * an explicit batch and out-of-range row sizes itself, otherwise asks a shared Guava loading cache
 * whose loader divides the ceiling by the first row's size, snaps the quotient down onto a fixed
 * ladder and caps it by column count.
 */
package com.veldevel.tools.loaddump.strategy;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldevel.tools.loaddump.common.constants.Constants;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Getter;
import lombok.ToString;

// 自适应分批策略
public class AdaptiveBatchStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdaptiveBatchStrategy.class);
    private static final long MAX_BATCH_BYTE_SIZE = 64 * 1024L;
    static final TreeMap<Integer, Integer> ADAPTIVE_TREE_MAP = new TreeMap<>();

    static {
        // Ladder of allowed sizes: keys 1 to 99 map to themselves, key 0 maps to 1, then the
        // multiples of 100 from 100 to 2000.
        for (int i = 0; i < 100; i++) {
            ADAPTIVE_TREE_MAP.put(i, i == 0 ? 1 : i);
        }
        for (int i = 100, j = 1; i <= 2000; j++) {
            ADAPTIVE_TREE_MAP.put(i, i);
            i = j * 100;
        }
    }

    private final long maxBatchByteSize;
    private final LoadingCache<Tuple, Integer> consistencyCache;

    /**
     * 使用 64KB 作为单个批处理请求的最大上限 单个 batch 监控字节数范围：[1, 65536)
     */
    public AdaptiveBatchStrategy() {
        this(MAX_BATCH_BYTE_SIZE);
    }

    private AdaptiveBatchStrategy(long maxBatchByteSize) {
        this.maxBatchByteSize = maxBatchByteSize;
        this.consistencyCache = createConsistencyCache(maxBatchByteSize);
    }

    LoadingCache<Tuple, Integer> createConsistencyCache(long maxBatchByteSize) {
        return CacheBuilder.newBuilder()
                .initialCapacity(64)
                .maximumSize(100000)
                .concurrencyLevel(Constants.AVAILABLE_CPUS)
                .build(new AdaptiveBatchCacheLoader(maxBatchByteSize));
    }

    /**
     * 获取自适应的batchSize
     *
     * @param tableName 表名
     * @param firstRowSize 第一行的长度
     * @param columnCount 表列的数量
     * @param defaultBatch 如果指定了该值,则以这个值为准
     * @return batchSize
     */
    public int getBatchSize(String tableName, long firstRowSize, int columnCount, int defaultBatch) {
        if (defaultBatch > 0) {
            return defaultBatch;
        }
        // Row sizes below 1 byte or at least 64 KB give one row per batch; this also keeps the
        // loader from dividing by zero.
        if (firstRowSize < 1 || firstRowSize >= MAX_BATCH_BYTE_SIZE) {
            return 1;
        }
        try {
            // Tuple equality uses only the table name, so the first call for a table fixes its
            // size, and later calls with another row size or column count get that cached value
            // until the entry is evicted.
            return consistencyCache.get(new Tuple(tableName, columnCount, firstRowSize));
        } catch (Exception e) {
            log.debug("Get adaptive batch size failed. Error: {}", e.getMessage());
        }
        return 1;
    }

    @ToString
    @Getter
    static class Tuple {

        private final String tableName;
        private final int columnCount;
        private final long firstRowSize;

        public Tuple(String tableName, int columnCount, long firstRowSize) {
            this.tableName = tableName;
            this.columnCount = columnCount;
            this.firstRowSize = firstRowSize;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Tuple)) {
                return false;
            }

            Tuple tuple = (Tuple) o;
            return Objects.equals(tableName, tuple.tableName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tableName);
        }
    }

    static class AdaptiveBatchCacheLoader extends CacheLoader<Tuple, Integer> {

        private final long maxBatchByteSize;

        public AdaptiveBatchCacheLoader(long maxBatchByteSize) {
            this.maxBatchByteSize = maxBatchByteSize;
        }

        @Override
        public @NotNull Integer load(@NotNull Tuple key) {
            long firstRowSize = key.getFirstRowSize();
            // Example: a 150-byte row gives 65536 / 150 = 436, floored to 400, and 10 columns cap
            // at 65534 / 10 = 6553, leaving 400; a 20-byte row gives 3276, floored to 2000, and 50
            // columns cap it to 1310. A zero column count throws here, and getBatchSize turns that
            // into 1.
            int realBatchSize = (int) (maxBatchByteSize / firstRowSize);
            Map.Entry<Integer, Integer> entry = ADAPTIVE_TREE_MAP.floorEntry(realBatchSize);

            return entry == null ? 1
                    : Math.min(entry.getValue(), ((1 << 16) - 2) / key.getColumnCount());
        }
    }
}
