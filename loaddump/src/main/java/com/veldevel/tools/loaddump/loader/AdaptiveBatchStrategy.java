package com.veldevel.tools.loaddump.loader;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldevel.tools.loaddump.common.constants.Constants;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks a per-table batch size that keeps a batch near 64 KB and within the statement parameter
 * limit.
 */
public class AdaptiveBatchStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdaptiveBatchStrategy.class);

    /**
     * max buffer cache 64k
     */
    private static final long MAX_BATCH_BYTE_SIZE = 64 * 1024L;

    /**
     * batch size that ob-server can accept.
     */
    static final TreeMap<Integer, Integer> ADAPTIVE_TREE_MAP = new TreeMap<>();

    static {
        // Keys 0 to 99 map to themselves, except 0, which maps to 1 so the batch size never drops
        // to zero.
        for (int i = 0; i < 100; i++) {
            ADAPTIVE_TREE_MAP.put(i, i == 0 ? 1 : i);
        }
        // Above 100 only multiples of 100 up to 2000 are keys, so floorEntry rounds down, e.g. 437
        // to 400, and any value over 2000 gives 2000.
        for (int i = 100, j = 1; i <= 2000; i = j * 100, j++) {
            ADAPTIVE_TREE_MAP.put(i, i);
        }
    }

    private final long maxBatchByteSize;
    private final LoadingCache<Tuple, Integer> consistencyCache;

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
     * get batch size from cache. if cache don't contain the tuple value, execute
     * {@link AdaptiveBatchCacheLoader#load(Tuple)} method
     *
     * @param tableName     table name
     * @param firstRowSize  the first row size of batching values.
     * @param columnCount   columns count of the table.
     * @param initBatchSize the init batch size.
     * @return batch size
     */
    public int getBatchSize(String tableName, long firstRowSize, int columnCount, int initBatchSize) {
        // A positive configured batch size always wins over the adaptive value.
        if (initBatchSize > 0) {
            // current init batch size is set manually
            return initBatchSize;
        }
        // Rows of unknown size or at least 64 KB go one at a time; this also keeps firstRowSize at
        // 1 or more before it is used as a divisor.
        if (firstRowSize < 1 || firstRowSize >= maxBatchByteSize) {
            return 1;
        }
        try {
            // Equality uses tableName alone, so the first row size and column count seen for a
            // table decide its batch size until eviction.
            return consistencyCache.get(new Tuple(tableName, columnCount, firstRowSize));
        } catch (Exception e) {
            log.debug("Get adaptive batch size failed. Error: {}", e.getMessage());
        }
        // ignore exception and return the min batch size.
        return 1;
    }

    /**
     * Only tableName takes part in equals and hashCode, so the cache holds one entry per table.
     */
    @Data
    @EqualsAndHashCode(of = {"tableName"})
    static class Tuple {
        private final String tableName;
        private final int columnCount;
        private final long firstRowSize;

        public Tuple(String tableName, int columnCount, long firstRowSize) {
            this.tableName = tableName;
            this.columnCount = columnCount;
            this.firstRowSize = firstRowSize;
        }
    }

    /**
     * <p>
     * cache loader. if cache don't have the tuple value, get the real batch size and put it into the cache.
     * </p>
     * note：currently there is no reload mechanism.
     */
    static class AdaptiveBatchCacheLoader extends CacheLoader<Tuple, Integer> {

        private final long maxBatchByteSize;

        public AdaptiveBatchCacheLoader(long maxBatchByteSize) {
            this.maxBatchByteSize = maxBatchByteSize;
        }

        @NotNull
        @Override
        public Integer load(@NotNull Tuple key) {
            long firstRowSize = key.getFirstRowSize();
            // Example: 64 KB divided by a 300-byte row is 218, floored to 200, then capped at
            // 65534 divided by the column count, which is 6553 for 10 columns.
            int realBatchSize = (int) (maxBatchByteSize / firstRowSize);
            Map.Entry<Integer, Integer> entry = ADAPTIVE_TREE_MAP.floorEntry(realBatchSize);
            // number of prepared statement parameters is limited to about 64K,
            // so batch size is capped at that limit / columnCount;
            return entry == null ? 1 : Math.min(entry.getValue(), 65534 / key.getColumnCount());
        }
    }
}
