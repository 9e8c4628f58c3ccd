package com.veldevel.partition.calculator.cache;

import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton; reads go to the concurrent map directly, while changes made through its
 * add and remove methods hold one lock.
 */
public final class ObTableCache {
    private static final Logger log = LoggerFactory.getLogger(ObTableCache.class);
    private static final ObTableCache INSTANCE = new ObTableCache();

    private final Map<TableEntryKey, TableEntry> cache;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Init cache.
     */
    private ObTableCache() {
        cache = new ConcurrentHashMap<>();
    }

    /**
     * get a ObTableCache instance.
     *
     * @return object of ObTableCache.
     */
    public static ObTableCache getInstance() {
        return INSTANCE;
    }

    /**
     * clear the cache.
     */
    public void clearCache() {
        // Bypasses the lock, and cleared entries are not marked deleted, unlike removeTableEntry.
        getCache().clear();
    }

    /**
     * add table entry.
     *
     * @param entry table entry.
     * @return existing table entry.
     */
    public TableEntry addTableEntry(TableEntry entry) {
        // Null and invalid entries return null, the same result as adding a key that was not
        // present.
        if (null == entry) {
            log.error("Null table entry: {}", entry);
            return null;
        }

        if (!entry.isValid()) {
            log.error("Invalid table entry: {}", entry);
            return null;
        }
        this.lock.lock();
        try {
            // An entry replaced for the same key is marked deleted and returned.
            TableEntry exists = getCache().put(entry.getTableEntryKey(), entry);

            if (null != exists) {
                exists.setDeletedState();
            }
            return exists;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * delete table entry.
     *
     * @param key table entry key
     * @return existing table entry.
     */
    public TableEntry removeTableEntry(TableEntryKey key) {
        if (null == key || !key.isValid()) {
            log.error("Invalid table entry key: {}", key);
            return null;
        }
        this.lock.lock();
        try {
            TableEntry deleted = getCache().remove(key);
            if (null != deleted) {
                deleted.setDeletedState();
            }
            return deleted;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * get table entry.
     *
     * @param key table entry key
     * @return cached table entry, a newly added building entry if none was cached, or null for an invalid key.
     */
    public TableEntry getTableEntry(final TableEntryKey key) {
        if (null == key) {
            log.error("Null table entry key: {}", key);
            return null;
        }

        if (!key.isValid()) {
            log.error("Invalid table entry key: {}", key);
            return null;
        }
        // Lock-free fast path; the lookup is repeated under the lock so two callers missing the
        // same key do not both add a building entry.
        TableEntry cachedTableEntry = getCache().get(key);
        if (cachedTableEntry != null) {
            return cachedTableEntry;
        }
        this.lock.lock();
        try {
            cachedTableEntry = getCache().get(key);
            if (cachedTableEntry == null) {
                final TableEntry buildingEntry = TableEntry.allocBuildingEntry(key);
                // Re-entering the held lock is allowed because ReentrantLock counts holds per
                // thread.
                this.addTableEntry(buildingEntry);
                cachedTableEntry = getCache().get(key);
                if (!cachedTableEntry.isBuildingState() || buildingEntry != cachedTableEntry) {
                    log.error("Can not found the added building state table entry, key: {}", key);
                }
            }
        } finally {
            this.lock.unlock();
        }
        return cachedTableEntry;
    }

    /**
     * return table entry map.
     *
     * @return table entry map.
     */
    public Map<TableEntryKey, TableEntry> getCache() {
        // The live map; writes through it skip the lock and the deleted-state marking.
        return cache;
    }
}
