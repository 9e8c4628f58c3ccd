/*
 * Holds the state shared across one load run: per-table error and discard counters with their
 * limit checks, a per-table fail flag, memory accounting for batches in flight, and a coordinator
 * per sub-file. A producer calls batchProduced before handing off a batch, and the consumer calls
 * batchConsumed once it is done. waitForAllBatchesConsumed then blocks until every batch of a
 * sub-file is counted, drops that sub-file's coordinator and counts down the sub-file's table. In
 * direct mode, the last sub-file of a table that has not failed commits that table's direct-path
 * connection. The sub-file list must already exist when the constructor runs.
 */
package com.veldevel.tools.loaddump.context;

import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.directpath.DirectPathConnection;
import com.veldevel.tools.loaddump.manager.MemoryManager;
import com.veldevel.tools.loaddump.vmoption.JavaOpts;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.parquet.Preconditions;

public class LoadContext {

    /**
     * A negative limit turns off its check, and a count exceeds the limit only when it goes
     * strictly above it.
     */
    private final int maxErrors;
    private final int maxDiscards;
    private final Map<String, AtomicInteger> discardMap = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> errCntMap = new ConcurrentHashMap<>();
    private final boolean strict;
    /**
     * true means the table is still healthy; markTableFail turns it false and shouldFail treats
     * false as failed.
     */
    private final Map<String, AtomicBoolean> tableFailMarkMap = new ConcurrentHashMap<>();
    private AtomicBoolean logStopEvent;
    /**
     * Holds the number of unfinished sub-files for each table. Every key is added in the
     * constructor; afterwards only the AtomicInteger values change.
     */
    private final Map<String, AtomicInteger> tableSubFileCountDown = new HashMap<>();
    /**
     * Indexed by sub-file uid, so every uid must be smaller than the array length.
     */
    private final BatchCoordinator[] coordinators;
    private final boolean directMode;
    /**
     * countDownOnTable reads this when a direct-mode table finishes, so it must be set by then.
     */
    private Map<String, DirectPathConnection> directLoadConnMap;
    private MemoryManager memoryManager = new MemoryManager();

    public LoadContext(LoadParameter parameter) {
        Preconditions.checkState(parameter.getSubFiles() != null && parameter.getSubFiles().size() > 0,
                "Init global context before generating sub-files.");
        this.maxErrors = parameter.getMaxErrors();
        this.maxDiscards = parameter.getMaxDiscards();
        this.strict = parameter.isStrict();
        this.directMode = parameter.isDirectMode();
        // On retry the uids can have gaps, so the length is the largest uid plus one: uids 2 and 7
        // give length 8. Otherwise the length is the sub-file count, which fits only when the uids
        // run from 0 to count-1.
        int maxSubFileId = parameter.isRetry()
                ? parameter.getSubFiles().stream().map(e -> e.getUid()).max(Integer::compare).get() + 1
                : parameter.getSubFiles().size();
        this.coordinators = new BatchCoordinator[maxSubFileId];

        parameter.getSubFiles().forEach(subFile -> {
            String tableName = subFile.getObjectName();
            errCntMap.putIfAbsent(tableName, new AtomicInteger(0));
            discardMap.putIfAbsent(tableName, new AtomicInteger(0));
            tableFailMarkMap.putIfAbsent(tableName, new AtomicBoolean(true));
            // Counts the sub-files of each table, so three sub-files of one table give it a
            // countdown of 3. The putIfAbsent calls above keep the first counters when several
            // sub-files share a table.
            tableSubFileCountDown
                    .computeIfAbsent(tableName, k -> new AtomicInteger(0))
                    .incrementAndGet();
            coordinators[subFile.getUid()] = new BatchCoordinator();
        });
    }

    public AtomicInteger incrementErrorCount(String tableName) {
        AtomicInteger count = this.errCntMap.computeIfAbsent(tableName, v -> new AtomicInteger(0));
        count.incrementAndGet();
        return count;
    }

    public AtomicInteger getErrorCount(String tableName) {
        return this.errCntMap.get(tableName);
    }

    /**
     * With maxErrors 10, the 11th error makes this true; with maxErrors -1 it stays false. A table
     * missing from the map never exceeds.
     */
    public boolean isExceedMaxErrors(String tableName) {
        AtomicInteger count = this.errCntMap.getOrDefault(tableName, null);
        return (count != null) && (this.maxErrors >= 0) && count.get() > this.maxErrors;
    }

    /**
     * Counts only grow, so once one call returns true, every later call for that table also
     * returns true.
     */
    public boolean incrementAndIsExceedMaxErrors(String tableName) {
        incrementErrorCount(tableName);
        return isExceedMaxErrors(tableName);
    }

    public boolean isExceedMaxDiscards(String tableName) {
        AtomicInteger count = this.discardMap.getOrDefault(tableName, null);
        return (count != null) && (this.maxDiscards >= 0) && count.get() > this.maxDiscards;
    }

    public AtomicInteger incrementDiscardCount(String tableName) {
        AtomicInteger count = this.discardMap.computeIfAbsent(tableName, v -> new AtomicInteger(0));
        count.incrementAndGet();
        return count;
    }

    public boolean incrementAndIsExceedMaxDiscards(String tableName) {
        incrementDiscardCount(tableName);
        return isExceedMaxDiscards(tableName);
    }

    /**
     * The table must be one the constructor registered, because its flag is read without a null
     * check.
     */
    public boolean shouldFail(String tableName) {
        return !this.tableFailMarkMap.get(tableName).get()
                || this.isExceedMaxErrors(tableName)
                || this.isExceedMaxDiscards(tableName);
    }

    public void markTableFail(String tableName) {
        // compareAndSet makes repeated marking harmless: the flag simply stays false.
        this.tableFailMarkMap.get(tableName).compareAndSet(true, false);
    }

    public void batchProduced(Insertion insertion) throws Exception {
        // Any Exception thrown by MemoryManager.alloc propagates to the producer.
        memoryManager.alloc(insertion.getByteSize());
    }

    public void batchConsumed(Insertion insertion) {
        // Frees the byte size that batchProduced reserved, so the accounting balances only if each
        // batch passes through both methods exactly once.
        memoryManager.free(insertion.getByteSize());
        SubFile subFile = insertion.getSubFile();
        // Recreates the coordinator if waitForAllBatchesConsumed has already dropped it for this
        // sub-file.
        if (this.coordinators[subFile.getUid()] == null) {
            this.coordinators[subFile.getUid()] = new BatchCoordinator();
        }
        // The batch is cleared before it is counted, so when the waiter sees the full count, every
        // batch has already been cleared.
        insertion.clearAll();
        this.coordinators[subFile.getUid()].incrementProcessedBatches();
    }

    public void waitForAllBatchesConsumed(SubFile subFile, int total) throws Exception {
        int subFileId = subFile.getUid();
        // Blocks until total batches have been counted for this sub-file, then clears the slot to
        // release the coordinator.
        this.coordinators[subFileId].waitForAllBatches(total);
        this.coordinators[subFileId] = null;
        countDownOnTable(subFile.getObjectName());
    }

    private void countDownOnTable(String tableName) throws Exception {
        // Commits only outside dry-run mode, in direct mode, when this call brings the table's
        // countdown to zero, and when shouldFail is false. The conditions short-circuit, so the
        // decrement happens only in direct, non-dry-run mode. With three sub-files, the third one
        // to finish triggers the commit.
        if (!JavaOpts.isDryRunMode && this.directMode
                && this.tableSubFileCountDown.get(tableName).decrementAndGet() == 0
                && !shouldFail(tableName)) {
            this.directLoadConnMap.get(tableName).commit();
        }
    }

    public int getMaxErrors() {
        return maxErrors;
    }

    public int getMaxDiscards() {
        return maxDiscards;
    }

    public Map<String, AtomicInteger> getDiscardMap() {
        return discardMap;
    }

    public Map<String, AtomicInteger> getErrCntMap() {
        return errCntMap;
    }

    public boolean isStrict() {
        return strict;
    }

    public Map<String, AtomicBoolean> getTableFailMarkMap() {
        return tableFailMarkMap;
    }

    public AtomicBoolean getLogStopEvent() {
        return logStopEvent;
    }

    public void setLogStopEvent(AtomicBoolean logStopEvent) {
        this.logStopEvent = logStopEvent;
    }

    public Map<String, AtomicInteger> getTableSubFileCountDown() {
        return tableSubFileCountDown;
    }

    public BatchCoordinator[] getCoordinators() {
        return coordinators;
    }

    public boolean isDirectMode() {
        return directMode;
    }

    public Map<String, DirectPathConnection> getDirectLoadConnMap() {
        return directLoadConnMap;
    }

    public void setDirectLoadConnMap(Map<String, DirectPathConnection> directLoadConnMap) {
        this.directLoadConnMap = directLoadConnMap;
    }

    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    /**
     * Counts the consumed batches of one sub-file and lets a thread wait until a target count is
     * reached.
     */
    static class BatchCoordinator {

        private final AtomicLong processedBatches = new AtomicLong(0);
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition cond = lock.newCondition();
        // signal only once a waiter has registered, avoiding the lock before that
        private volatile boolean needSignal = false;

        public void incrementProcessedBatches() {
            processedBatches.incrementAndGet();
            // The waiter sets needSignal before it takes the lock and reads the count under that
            // lock. So an increment that skips signalling is still seen by the waiter's check, and
            // any signal that is sent happens while the lock is held.
            if (needSignal) {
                lock.lock();
                try {
                    cond.signalAll();
                } finally {
                    lock.unlock();
                }
            }
        }

        public void waitForAllBatches(int totalBatch) {
            needSignal = true;
            lock.lock();
            try {
                // The count is rechecked after every wake-up, which covers spurious wake-ups and
                // signals sent before the target is reached.
                while (processedBatches.get() < totalBatch) {
                    try {
                        cond.await();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before the exception is wrapped as
                        // unchecked, so callers further up can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

}
