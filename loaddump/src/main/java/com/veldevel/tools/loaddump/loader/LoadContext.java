/*
 * Holds shared state for one load run, read and updated by many writer threads. Per table it
 * counts errors and discards against maxErrors and maxDiscards (a negative limit disables a check)
 * and keeps a one-shot fail flag. Per sub-file, a BatchCoordinator indexed by sub-file uid counts
 * consumed batches. Producers call batchProduced before queuing a batch, which waits on the
 * throttle. Consumers call batchConsumed after writing it. The sub-file's owner calls
 * waitForAllBatchesConsumed with the batch total; in direct mode the last sub-file of a table then
 * commits and closes that table's connection. The ring buffer group and direct connection map come
 * from setters and must be set before those calls.
 */
package com.veldevel.tools.loaddump.loader;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Payload;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.directpath.DirectPathConnection;
import com.veldevel.tools.loaddump.ringbuffer.InsertionBuffer;
import com.veldevel.tools.loaddump.ringbuffer.RingBufferGroup;
import com.veldevel.tools.loaddump.throttle.ThrottleCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载任务执行过程中保存一些全局信息，如出错次数、出错表等
 */
public class LoadContext {
    private static final Logger log = LoggerFactory.getLogger(LoadContext.class);
    /**
     * Keyed by table name; set through its setter and read only in direct mode, when a table's
     * last sub-file finishes.
     */
    private Map<String, DirectPathConnection.DirectPathConnectionHolder> directLoadConnMap;
    private AtomicBoolean logStopEvent;
    private RingBufferGroup ringBufferGroup;

    private final int maxErrors;
    private final int maxDiscards;

    private final Map<String, AtomicInteger> discardMap = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> errCntMap = new ConcurrentHashMap<>();
    private final boolean strict;
    /**
     * true means the table has not failed; it flips to false at most once.
     */
    private final Map<String, AtomicBoolean> tableFailMarkMap = new ConcurrentHashMap<>();
    /**
     * Counts the sub-files still pending per table, filled only in the constructor and decremented
     * as sub-files finish.
     */
    private final Map<String, AtomicInteger> tableSubFileCountDown = new HashMap<>();
    /**
     * Indexed by sub-file uid; a slot is set to null once that sub-file's batches have all been
     * awaited.
     */
    private final BatchCoordinator[] coordinators;
    private final boolean directMode;
    private final long maxWaitTimeMillis;
    private final ThrottleCenter throttleCenter;
    /**
     * Holds the last batch size set per table; tables never set read as 0 through getBatchSize.
     */
    private final Map<String, Integer> tableName2BatchSize = new ConcurrentHashMap<>();

    public LoadContext(LoadParameter parameter, List<SubFile> subFiles, ThrottleCenter throttleCenter) {
        // Sub-files must exist before the context is built, because the per-table maps and the
        // coordinator array are sized from them.
        Preconditions.checkState(CollectionUtils.isNotEmpty(subFiles), "Init global " +
            "context before generating sub-files.");

        this.maxErrors = parameter.getMaxErrors();
        this.maxDiscards = parameter.getMaxDiscards();
        this.strict = parameter.isStrict();
        this.directMode = parameter.isDirectMode();
        this.maxWaitTimeMillis = parameter.getMaxWaitTimeMillis();
        this.ringBufferGroup = ringBufferGroup;
        // On retry, uids can be sparse, so the array is sized max uid + 1; for example, uids {3,
        // 7} give 8 slots. Otherwise uids are expected to run from 0 to size-1.
        int maxSubFileId = parameter.isRetry() ? subFiles.stream()
                .map(SubFile::getUid)
                .max(Integer::compare)
                .get() + 1 : subFiles.size();
        this.coordinators = new BatchCoordinator[maxSubFileId];
        this.throttleCenter = throttleCenter;
        // compute number of sub files belong to a same table - for direct path only
        subFiles.forEach(subFile -> {
            String tableName = subFile.getObjectName();
            errCntMap.putIfAbsent(tableName, new AtomicInteger(0));
            discardMap.putIfAbsent(tableName, new AtomicInteger(0));
            tableFailMarkMap.putIfAbsent(tableName, new AtomicBoolean(true));
            // One increment per sub-file, so a table split into three sub-files starts at 3.
            tableSubFileCountDown.computeIfAbsent(tableName, k -> new AtomicInteger(0)).incrementAndGet();
            coordinators[subFile.getUid()] = new BatchCoordinator();
        });
    }

    /**
     * Creates the counter for a table not seen in the constructor and returns the count read after
     * the increment.
     */
    public int incrementErrorCount(String tableName) {
        AtomicInteger count = errCntMap.computeIfAbsent(tableName, v -> new AtomicInteger(0));
        count.incrementAndGet();
        return count.get();
    }

    public int getErrorCount(String tableName) {
        return errCntMap.get(tableName).get();
    }

    public boolean isExceedMaxErrors(String tableName) {
        AtomicInteger count = errCntMap.getOrDefault(tableName, null);
        // The limit is exceeded only when the count is strictly greater, so maxErrors 0 fails on
        // the first error and -1 never fails.
        return count != null && maxErrors >= 0 && count.get() > maxErrors;
    }

    /**
     * 某张表的错误数自增，并返回是否超过配置的最大出错数阈值
     *
     * @param tableName 表名
     * @return 任务是否已经超过最大出错数阈值
     */
    public boolean incrementAndIsExceedMaxErrors(String tableName) {
        incrementErrorCount(tableName);
        return isExceedMaxErrors(tableName);
    }

    /**
     * 某张表是否丢弃数已经超过 maxDiscards 阈值
     *
     * @param tableName 表名
     * @return 任务是否已经超过最大丢弃数阈值
     */
    public boolean isExceedMaxDiscards(String tableName) {
        AtomicInteger count = discardMap.getOrDefault(tableName, null);
        return count != null && maxDiscards >= 0 && count.get() > maxDiscards;
    }

    /**
     * 某张表的丢弃数自增
     *
     * @param tableName 表名
     * @return 自增以后当前丢弃数
     */
    public int incrementDiscardCount(String tableName) {
        AtomicInteger count = discardMap.computeIfAbsent(tableName, v -> new AtomicInteger(0));
        count.incrementAndGet();
        return count.get();
    }

    /**
     * 设置表的 batchSize
     *
     * @param tableName 表名
     * @param newBatchSize 新的 batchSize
     */
    public void setBatchSize(String tableName, int newBatchSize){
        tableName2BatchSize.put(tableName,newBatchSize);
    }

    /**
     * 获得表的 batchSize
     *
     * @param tableName 表名
     * @return 当前的 batchSize
     */
    public Integer getBatchSize(String tableName) {
        return tableName2BatchSize.getOrDefault(tableName, 0);
    }
    /**
     * 表的 batchSize 是否发生了变化
     *
     * @param tableName 表名
     * @param newBatchSize 新的 batchSize
     */
    public boolean isBatchSizeChanged(String tableName, int newBatchSize){
        // A table with no stored size always counts as changed, since null never equals an int.
        return !Objects.equals(tableName2BatchSize.get(tableName), newBatchSize);
    }


    /**
     * 某张表的丢弃数自增，并返回是否超过配置的最大丢弃数阈值
     *
     * @param tableName 表名
     * @return 任务是否已经超过最大丢弃数阈值
     */
    public boolean incrementAndIsExceedMaxDiscards(String tableName) {
        incrementDiscardCount(tableName);
        return this.isExceedMaxDiscards(tableName);
    }

    public boolean shouldFail(String tableName) {
        // True if the table was marked failed or has passed either threshold.
        return !tableFailMarkMap.get(tableName).get()
                || isExceedMaxErrors(tableName)
                || isExceedMaxDiscards(tableName);
    }

    public void markTableFail(String tableName) {
        tryMarkTableFail(tableName);
    }

    public boolean tryMarkTableFail(String tableName) {
        // Only the first caller sees true; later calls find false and return false, so failure
        // handling can run once per table.
        return tableFailMarkMap.get(tableName).compareAndSet(true, false);
    }

    /**
     * 生成 batch 前先经过限流，等待过久时抛出异常
     *
     * @param insertion     缓冲区对象
     * @param ringBuffer    ringBuffer 中间层
     * @throws Exception    异常
     */
    public void batchProduced(Insertion insertion, InsertionBuffer<Insertion> ringBuffer) throws Exception {
        // Blocks for at most maxWaitTimeMillis; on timeout the producer gets an exception instead
        // of queuing the batch.
        if (!throttleCenter.tryAcquire(new Payload(insertion, ringBuffer), maxWaitTimeMillis, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("Throttle is blocked too long, waiting " + maxWaitTimeMillis + " ms");
        }
    }

    /**
     * 消息被消费后
     *
     * @param insertion 缓冲区对象
     */
    public void batchConsumed(Insertion insertion) {
        // Releases the throttle permit and the leader's ring buffer slot before counting the
        // batch, so producers can continue while a waiter is woken.
        throttleCenter.release(new Payload(insertion));
        InsertionBuffer<Insertion> buffer = getRingBufferGroup().getBuffer(insertion.getLeaderServer());
        if (null != buffer) {
            buffer.release();
        }
        SubFile subFile = insertion.getSubFile();
        // A slot that is empty gets a new coordinator here, so this count is not lost on a null
        // slot.
        if (coordinators[subFile.getUid()] == null) {
            coordinators[subFile.getUid()] = new BatchCoordinator();
        }
        // The insertion is cleared only after its sub-file was read from it above.
        insertion.clearAll();
        coordinators[subFile.getUid()].incrementProcessedBatches();
    }

    /**
     * 等待该子文件生成的 batch 全部被处理完毕
     *
     * @param subFile 子文件信息
     * @param total 该子文件生成的 batch 总数
     * @throws Exception 异常
     */
    public void waitForAllBatchesConsumed(SubFile subFile, int total) throws Exception {
        int subFileId = subFile.getUid();
        // Blocks until the coordinator has counted at least total batches, then drops it so the
        // slot does not keep it.
        coordinators[subFileId].waitForAllBatches(total);
        coordinators[subFileId] = null;
        countDownOnTable(subFile.getObjectName());
    }

    private void countDownOnTable(String tableName) throws Exception {
        // Short-circuiting means the table's count is decremented only outside dry run and in
        // direct mode. The commit runs only for the sub-file that takes the count to zero, and
        // only if the table has not failed.
        if (!JavaOpts.isDryRunMode && directMode && tableSubFileCountDown.get(tableName).decrementAndGet() == 0
            && !this.shouldFail(tableName)) {
            // commit last used connection and close it
            DirectPathConnection conn = this.directLoadConnMap.get(tableName).getConn();
            conn.commit();
            conn.close();
            log.info("[Timer] Table: {}, Write Elapsed: {}, Commit Elapsed: {}, Total Elapsed: {}", conn.getTableName(),
                    conn.getWriteElapsed(), conn.getCommitElapsed(), conn.getTotalElapsed());
        }
    }


    public Map<String, DirectPathConnection.DirectPathConnectionHolder> getDirectLoadConnMap() {
        return directLoadConnMap;
    }

    public AtomicBoolean getLogStopEvent() {
        return logStopEvent;
    }

    public RingBufferGroup getRingBufferGroup() {
        return ringBufferGroup;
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

    public Map<String, AtomicInteger> getTableSubFileCountDown() {
        return tableSubFileCountDown;
    }

    public BatchCoordinator[] getCoordinators() {
        return coordinators;
    }

    public boolean isDirectMode() {
        return directMode;
    }

    public long getMaxWaitTimeMillis() {
        return maxWaitTimeMillis;
    }

    public ThrottleCenter getThrottleCenter() {
        return throttleCenter;
    }

    public Map<String, Integer> getTableName2BatchSize() {
        return tableName2BatchSize;
    }

    public void setDirectLoadConnMap(Map<String, DirectPathConnection.DirectPathConnectionHolder> directLoadConnMap) {
        this.directLoadConnMap = directLoadConnMap;
    }

    public void setLogStopEvent(AtomicBoolean logStopEvent) {
        this.logStopEvent = logStopEvent;
    }

    public void setRingBufferGroup(RingBufferGroup ringBufferGroup) {
        this.ringBufferGroup = ringBufferGroup;
    }

    /**
     * 统计已处理的 batch 数，并支持等待全部 batch 处理完毕
     *
     */
    static class BatchCoordinator {
        /**
         * processedBatches is counted without the lock; the lock and condition are used only to
         * wake a thread waiting in waitForAllBatches.
         */
        private final AtomicLong processedBatches = new AtomicLong(0L);
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition cond = lock.newCondition();
        /**
         * Lets incrementProcessedBatches skip taking the lock until a waiter exists; it is set
         * true by waitForAllBatches and never reset.
         */
        private volatile boolean needSignal = false;

        public void incrementProcessedBatches() {
            processedBatches.incrementAndGet();
            // needSignal is read after the increment. A waiter that sets it later still re-checks
            // the count under the lock, and one that set it earlier is signalled under the lock
            // after it has entered await.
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
                // The loop re-checks the count after each wake-up, so early or spurious signals
                // just lead to another await.
                while (processedBatches.get() < totalBatch) {
                    try {
                        cond.await();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before an unchecked exception is thrown,
                        // because the method declares none.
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
