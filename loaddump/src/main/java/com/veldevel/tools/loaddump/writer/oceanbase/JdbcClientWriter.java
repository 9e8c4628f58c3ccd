/*
 * Writes batches of parsed records into database tables over one JDBC connection that the writer
 * keeps, so a retry reuses that connection. onEvent drops the batch if the table has too many
 * errors, waits while its partition is in slow or pause mode, and takes flow-limiter permits equal
 * to the record count. It then runs the single shared RetryCallback through a retryer. Each
 * attempt builds SQL for the batch (one multi-values statement, a JDBC batch, or one statement per
 * row) and runs it through prepared statements cached per connection. Failures become retryable
 * errors, which may switch the batch to per-row mode, or non-retryable ones that fail the
 * sub-file.
 */
package com.veldevel.tools.loaddump.writer.oceanbase;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.common.model.LoadStatus;
import com.veldevel.tools.loaddump.common.exception.NonRetryableException;
import com.veldevel.tools.loaddump.common.exception.RetryableException;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.GeometryObject;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.concurrent.FlowLimiter;
import com.veldevel.tools.loaddump.concurrent.SmartStopStrategy;
import com.veldevel.tools.loaddump.context.LoadContext;
import com.veldevel.tools.loaddump.common.model.SqlContext;
import com.veldevel.tools.loaddump.parser.record.Record;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.JdbcUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.loaddump.utils.SqlUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.loaddump.vmoption.JavaOpts;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public class JdbcClientWriter extends AbstractOceanBaseWriter {
    // 最小重试次数（指数退避策略）
    private static final int MIN_RETRY_TIMES = 1;
    // 最大重试次数（指数退避策略）
    private static final int MAX_RETRY_TIMES = 5;
    /**
     * Rows rejected as bad records are written here as INSERT text; rows rejected as discards go
     * to the logger below.
     */
    private static final Logger BAD_RECORD_LOGGER = LoggerFactory.getLogger("BadRecordLogger");
    private static final Logger DIS_RECORD_LOGGER = LoggerFactory.getLogger("DisRecordLogger");
    /**
     * Retries only on RetryableException; the wait grows exponentially between attempts up to 60
     * seconds, and SmartStopStrategy decides when to stop.
     */
    protected final Retryer<Boolean> retryer;
    /**
     * One callback instance is shared by every onEvent call; withInsertion swaps its batch before
     * each run, so a writer handles one insertion at a time.
     */
    protected final RetryCallback retryCallback;
    protected Database database;
    protected boolean replaceData;
    protected FlowLimiter flowLimiter;
    /**
     * Passed to the retry stop strategy together with the attempt limit.
     */
    protected AtomicBoolean supervisor;
    protected ConnectionKey connectionKey;
    /**
     * The writer's current connection; getConnection replaces it when it is missing or closed.
     */
    protected Connection connectionHolder;
    /**
     * An optional connection prepared elsewhere; getConnection takes its result once and then
     * clears it.
     */
    protected CompletableFuture<Connection> connectionFuture;
    /**
     * Per table, per partition load status that onEvent reads to slow down or pause; it must be
     * set before the first event.
     */
    protected Map<String, Map<Long, LoadStatus>> tableLoadStatusMap;
    // Cached prepared statement for load.
    private final Cache<String, PreparedStatement> pstmtCache;

    /**
     * With fail-fast on, the retryer gets 1 as its attempt limit, otherwise 5.
     */
    public JdbcClientWriter(AtomicBoolean supervisor, LoadParameter parameter) {
        super(parameter);
        this.flowLimiter = parameter.createFlowLimiter();
        this.connectionKey = parameter.getConnectionKey();
        this.supervisor = supervisor;
        this.retryCallback = new RetryCallback(this);
        this.database = parameter.getDatabase();
        this.replaceData = parameter.isReplaceData();
        int retryTimes = parameter.isFailFast() ? MIN_RETRY_TIMES : MAX_RETRY_TIMES;
        this.retryer = createRetryer(retryTimes);
        this.pstmtCache = createCache();
    }

    /**
     * 根据可重试异常的重试次数构建重试器
     *
     * @param maxAttempts 可重试异常的重试次数
     * @return 重试器
     */
    private Retryer<Boolean> createRetryer(int maxAttempts) {
        // The wait strategy is given 1 as its multiplier and 60 seconds as its ceiling.
        return RetryerBuilder.<Boolean>newBuilder().retryIfExceptionOfType(RetryableException.class)
                .withWaitStrategy(WaitStrategies.exponentialWait(1, 60, TimeUnit.SECONDS))
                .withStopStrategy(new SmartStopStrategy(this.supervisor, maxAttempts)).build();
    }

    /**
     * Create a new cache
     */
    private Cache<String, PreparedStatement> createCache() {
        // Removed prepared statements are closed.
        return CacheBuilder.newBuilder().initialCapacity(64).maximumSize(256).softValues().concurrencyLevel(8)
                .expireAfterAccess(30, TimeUnit.SECONDS).removalListener(
                        notification -> {
                            // Eviction, expiry after 30 idle seconds, soft-reference collection
                            // and invalidateAll all reach this listener, so a statement never
                            // outlives its cache entry.
                            JdbcUtils.close((AutoCloseable) notification.getValue());
                            log.debug("Remove the cached prepared statement as the key has been marked: {}",
                                    notification.getCause());
                        }).build();
    }

    /**
     * Throws if preparing fails; the loader/dumper note is added to the SQL only when the
     * statement is prepared, not to the cache key.
     */
    protected PreparedStatement cachedPreparedStatement(Connection conn, String sql) throws Exception {
        // Keyed by the raw SQL, and the statement is prepared on whichever connection first
        // requests it; a connection reset drops every cached statement of the old connection.
        return pstmtCache.get(sql, () -> conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(sql)));
    }

    /**
     * Runs one write attempt for the current insertion, and the retryer calls it again while it
     * throws RetryableException. State kept on the Insertion (mode, retried flag, stored
     * SqlContext) carries decisions from one attempt to the next. Returning normally ends the
     * retries, including when a table's error limit stops the batch.
     */
    public static class RetryCallback implements Callable<Boolean> {
        protected JdbcClientWriter writer;
        protected Insertion insertion;

        public RetryCallback(JdbcClientWriter writer) {
            this.writer = writer;
        }

        /**
         * Returns this same instance, so the result can be passed straight to retryer.call.
         */
        public RetryCallback withInsertion(Insertion insertion) {
            this.insertion = insertion;
            return this;
        }

        /**
         * Returns the completion flag of the executed SQL contexts; any exception thrown here is
         * either retried or ends the batch in onEvent.
         */
        @Override
        public Boolean call() throws Exception {
            List<Record> recordList = insertion.getRecordList();
            LoadContext loadCtx = writer.loadCtx;
            if (CollectionUtils.isEmpty(recordList)) {
                // An empty batch counts as consumed and succeeds without touching the connection.
                loadCtx.batchConsumed(insertion);
                return true;
            }
            SubFile subFile = insertion.getSubFile();
            String table = insertion.getTable();
            TableInfo tableInfo = writer.database.getTableInfo(table);
            boolean status = true;
            int affectRows = 0;
            int recordCount = recordList.size();
            try {
                // Once the table has passed its error limit, the sub-file is marked failed but
                // true is returned, so the retryer stops instead of trying again.
                if (loadCtx.isExceedMaxErrors(table)) {
                    log.error("Too many errors occurred while loading into table \"{}\"", table);
                    subFile.setTaskState(TaskState.FAILURE);
                    // Do not repeat
                    loadCtx.batchConsumed(insertion);
                    return true;
                }
                // Throws RetryableException when no connection can be obtained, which the retryer
                // treats like a failed attempt.
                Connection conn = writer.getConnection();
                if (writer.replaceData) {
                    if (tableInfo.isMySqlMode()) {
                        // In MySQL mode, replace-data works by making the insert prefix REPLACE
                        // INTO instead of deleting rows first.
                        tableInfo.switchToReplaceIntoPrefix();
                    } else if (!insertion.isRetried() && tableInfo.getServer().isPrevious("2.2.76")
                            && (tableInfo.hasPrimaryKey() || tableInfo.hasUniqueKey())) {
                        // preload delete sql
                        SqlContext ctx = buildBatchDeleteSqlContext(tableInfo, recordList);
                        // The delete runs only on the first attempt: building it sets the retried
                        // flag, so later attempts skip it.
                        int deletedRows = executeUpdate(conn, ctx);
                        log.info("Delete {} duplicated records with --replace-data success", deletedRows);
                    }
                }
                // Timing is measured only when debug output is on; otherwise begin stays 0 and is
                // never read.
                long begin = 0;
                if (JavaOpts.isDebugable || log.isDebugEnabled()) {
                    begin = System.nanoTime();
                }
                if (Insertion.Mode.BATCH == insertion.getMode()) {
                    SqlContext ctx = buildBatchSqlContext(tableInfo, recordList);
                    if (JavaOpts.isDryRunMode) {
                        // Dry-run mode counts the rows the SQL would write and sends nothing to
                        // the server.
                        affectRows = ctx.getCount();
                    } else {
                        try {
                            if (writer.database.isLogicalDatabase()) {
                                // Logical databases get a JDBC batch of single-row statements;
                                // other databases get one statement carrying all rows.
                                affectRows = executeBatch(conn, ctx);
                            } else {
                                affectRows = executeUpdate(conn, ctx);
                            }
                        } catch (Exception ex) {
                            // This translation always throws, so the completion flag below is read
                            // only after a successful write.
                            translateBatchModeException(tableInfo, ex);
                        }
                    }
                    status = ctx.isCompleted();
                } else {
                    for (SqlContext ctx : buildSerialSqlContext(tableInfo, recordList)) {
                        // A single incomplete context makes the whole batch report false.
                        status &= ctx.isCompleted();
                        try {
                            // Each single-row statement counts as at most one loaded row, even
                            // when the server reports two affected rows for a replaced row.
                            affectRows += Math.min(executeUpdate(conn, ctx), 1);
                        } catch (Exception ex) {
                            // A bad or discarded row under the table's limit returns normally
                            // here, so the loop goes on with the next row; other errors end the
                            // batch.
                            this.translateSerialModeException(tableInfo, ctx.getBatchArgs(), insertion.getFieldNameList(),
                                    affectRows, ex);
                        } finally {
                            // Clears the row's context after each row, whether it succeeded or
                            // not.
                            ctx.clearAll();
                        }
                    }
                }
                if (JavaOpts.isDebugable || log.isDebugEnabled()) {
                    String schemaTable = tableInfo.getSchemaTable();
                    String threadName = Thread.currentThread().getName();
                    // Converts nanoseconds to whole milliseconds, e.g. 2,500,000 ns gives 2 ms.
                    long elapsed = (System.nanoTime() - begin) / (1000L * 1000);
                    log.info("[{}] JDBC insert {} rows elapsed: {} ms. Table: {}",
                        threadName, recordCount, elapsed, schemaTable);
                }
                // Caps the count at the batch size: 100 records of which 30 were replaced can
                // report 130 affected rows, and 100 is recorded.
                int loadedCount = Math.min(affectRows, recordCount);
                long byteSize = insertion.getByteSize();
                String leaderServer = insertion.getLeaderServer();
                long consumed = writer.getConsumedSlots(leaderServer);
                // Records rows, bytes and the leader server's consumed slots on the shared meter
                // for throughput reporting.
                writer.meter.mark(leaderServer, loadedCount, byteSize, consumed);
                subFile.addLoadedBytes(byteSize);
                subFile.addLoadedCount(loadedCount);
                loadCtx.batchConsumed(insertion);
                return status;
            } finally {
                // Permits acquired in onEvent are released there once the retryer has finished,
                // not on each attempt.
            }
        }

        /**
         * Oracle mode with replace-data, where isPrevious("2.2.76") is false and the table has a
         * primary key or non-null unique key, gets one MERGE statement per row; every other case
         * gets one INSERT per row.
         */
        protected List<SqlContext> buildSerialSqlContext(TableInfo tableInfo, List<Record> recordList) {
            if (writer.replaceData && tableInfo.isOracleMode() && !tableInfo.getServer().isPrevious("2.2.76") && (
                    CollectionUtils.isNotEmpty(tableInfo.getPrimaryCols()) || MapUtils.isNotEmpty(
                            tableInfo.getNotNullUniqueKeyMap()))) {
                return SqlUtils.translateMergeIntoSingleStatement(tableInfo, recordList, insertion.getFieldNameList());
            } else {
                return SqlUtils.translateInsertSingleValueSqlContext(tableInfo, recordList, insertion.getFieldNameList());
            }
        }

        /**
         * A stored context is reused only if the retried flag is set and replace-data is off;
         * otherwise the SQL is rebuilt from the records.
         */
        protected SqlContext buildBatchSqlContext(TableInfo tableInfo, List<Record> recordList) {
            SqlContext ctx = insertion.getSqlContext();
            if (ctx != null) {
                if (insertion.isRetried() && !writer.replaceData) {
                    return ctx;
                }
            }
            List<String> fieldNameList = insertion.getFieldNameList();
            if (writer.database.isLogicalDatabase()) {
                ctx = SqlUtils.translateInsertBatchValueSqlContext(tableInfo, recordList, fieldNameList);
            } else {
                try {
                    // If building the multi-values form throws, the batch-value form is used
                    // instead, and execution still goes through executeUpdate.
                    ctx = SqlUtils.translateInsertMultiValuesSqlContext(tableInfo, recordList, fieldNameList);
                } catch (Exception e) {
                    ctx = SqlUtils.translateInsertBatchValueSqlContext(tableInfo, recordList, fieldNameList);
                }
            }
            // Sets retried right after the first build, so a retry that stays in batch mode reuses
            // this context instead of rebuilding it.
            this.insertion.setRetried(true);
            this.insertion.setSqlContext(ctx);
            return this.insertion.getSqlContext();
        }

        /**
         * Uses the same stored-context slot as the insert SQL; because replace-data is on,
         * buildBatchSqlContext later rebuilds the insert instead of reusing this delete.
         */
        protected SqlContext buildBatchDeleteSqlContext(TableInfo tableInfo, List<Record> recordList) {
            SqlContext ctx = insertion.getSqlContext();
            if (ctx != null) {
                if (insertion.isRetried() && writer.replaceData) {
                    return ctx;
                }
            }
            ctx = SqlUtils.translateDeleteSqlContext(tableInfo, recordList);
            this.insertion.setRetried(true);
            this.insertion.setSqlContext(ctx);
            return this.insertion.getSqlContext();
        }

        /**
         * Binds every row's values to one statement with parameter indexes that keep counting
         * across rows; for example, two rows of three values fill indexes 1 to 6.
         */
        public int executeUpdate(Connection conn, SqlContext ctx) throws Exception {
            if (ctx.getCount() == 0) {
                // A context with no rows returns 0 without preparing a statement.
                return 0;
            }
            String sql = ctx.getSql();
            List<List<Object>> batchArgs = ctx.getBatchArgs();
            PreparedStatement pstmt = writer.cachedPreparedStatement(conn, sql);
            // The statement comes from the cache and may still hold values from its last use, so
            // they are cleared first.
            pstmt.clearParameters();
            try {
                int index = 1;
                for (List<Object> args : batchArgs) {
                    for (Object arg : args) {
                        if (arg instanceof JdbcType.SdoGeometry) {
                            JdbcType.SdoGeometry geom = (JdbcType.SdoGeometry) arg;
                            // Oracle spatial values are turned into a driver struct on this
                            // connection before binding.
                            pstmt.setObject(index++, geom.createStruct(conn));
                        } else if (arg instanceof GeometryObject){
                            GeometryObject geo = (GeometryObject) arg;
                            // A geometry takes one placeholder for its WKT text and a second one
                            // only when it has a non-blank SRID, which shifts every later index.
                            pstmt.setObject(index++, geo.getWKT());
                            if (StringUtils.isNotBlank(geo.getSRID())) {
                                pstmt.setObject(index++, geo.getSRID());
                            }
                        } else {
                            pstmt.setObject(index++, arg);
                        }
                    }
                }
                return pstmt.executeUpdate();
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("SQL: {}, args: {}", sql, batchArgs);
                }
                // Any failure, including a binding error, is wrapped in SQLException; the caller
                // decides whether to retry.
                throw new SQLException(ex);
            }
        }

        /**
         * Runs all rows as one JDBC batch in a manual transaction, so either every row commits or
         * the rollback undoes the batch.
         */
        public int executeBatch(Connection conn, SqlContext ctx) throws Exception {
            if (ctx.getCount() == 0) {
                return 0;
            }
            String sql = ctx.getSql();
            List<List<Object>> batchArgs = ctx.getBatchArgs();
            conn.setAutoCommit(false);
            PreparedStatement pstmt = writer.cachedPreparedStatement(conn, sql);
            pstmt.clearParameters();
            pstmt.clearBatch();
            try {
                for (List<Object> args : batchArgs) {
                    for (int i = 0; i < args.size(); i++) {
                        Object arg = args.get(i);
                        if (arg instanceof JdbcType.SdoGeometry) {
                            JdbcType.SdoGeometry geom = (JdbcType.SdoGeometry) arg;
                            // The index restarts at 1 for each row because every row is its own
                            // batch entry.
                            pstmt.setObject(i + 1, geom.createStruct(conn));
                        } else {
                            pstmt.setObject(i + 1, args.get(i));
                        }
                    }
                    pstmt.addBatch();
                }
                int[] arr = pstmt.executeBatch();
                conn.commit();
                pstmt.clearBatch();
                // >= 0 - update count; -2 - success with an unknown number; -3 - failure
                return Arrays.stream(arr).map(result -> result == -2 ? 1 : result == -3 ? 0 : result).sum();
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("SQL: {}, args: {}", sql, batchArgs);
                }
                conn.rollback();
                throw new SQLException(ex);
            } finally {
                // Autocommit is turned back on whether the batch committed or rolled back, because
                // the connection is reused by later attempts.
                conn.setAutoCommit(true);
            }
        }

        /**
         * Always throws: a RetryableException when the batch should be tried again, possibly in
         * another mode, and a NonRetryableException otherwise.
         */
        private void translateBatchModeException(@NonNull TableInfo tableInfo,
                                                 @NonNull Exception ex) throws Exception {
            // A non-retryable error, such as a limit already reached, passes through unchanged.
            if (ex instanceof NonRetryableException) {
                throw ex;
            }

            int count = insertion.getRecordCount();
            String message = com.veldevel.tools.loaddump.utils.ExceptionUtils.getRootCauseMessage(ex);
            if (com.veldevel.tools.loaddump.utils.ExceptionUtils.isBadRecord(message)
                    || com.veldevel.tools.loaddump.utils.ExceptionUtils.isDiscardRecord(message)) {
                // 错数记录和丢弃记录直接执行更小粒度的单行操作
                if (count < 2 && !writer.replaceData) {
                    // A single record that cannot be split further is logged and counted as a bad
                    // or discarded row, then stops retrying.
                    translateSerialModeException(tableInfo, insertion.getSqlContext().getBatchArgs(),
                            insertion.getFieldNameList(), 1, ex);
                    throw new NonRetryableException(ex);
                }

                // In Oracle mode on servers where isPrevious("2.2.76") holds, the mode is not
                // switched, so the RetryableException below repeats the batch as it is.
                boolean shouldRetry = !tableInfo.isOracleMode() || !tableInfo.getServer().isPrevious("2.2.76");
                if (shouldRetry) {
                    // Switching to serial mode and clearing retried makes the next attempt send
                    // the rows one at a time, so only the failing ones are rejected.
                    this.insertion.setRetry(true);
                    this.insertion.setRetried(false);
                    this.insertion.setMode(Insertion.Mode.SERIAL);
                }
            } else if ((com.veldevel.tools.loaddump.utils.ExceptionUtils.isObserverError(message)
                    || com.veldevel.tools.loaddump.utils.ExceptionUtils.isNetworkError(message))
                    && CollectionUtils.isNotEmpty(tableInfo.getPrimaryCols())) {
                // 主机宕机 或网络异常，只有在存在主键情况下执行批量重试
                this.insertion.setMode(Insertion.Mode.BATCH);
                // Keeping retried set makes the next attempt reuse the stored batch SQL, unless
                // replace-data forces a rebuild.
                this.insertion.setRetried(true);
                this.insertion.setRetry(true);
            } else {
                // 其它类型错误不再重试
                log.error("Other Error: ", ex);
                throw new NonRetryableException(ex);
            }

            // Reached only by the two retry branches above, which log the decision and hand the
            // batch back to the retryer.
            String table = insertion.getTable();
            long partId = insertion.getPartitionId();
            Insertion.Mode mode = insertion.getMode();
            log.warn("Retry Table: \"{}\", Partition: {}. Records: {}. Error: {}. Retry Mode: {}.",
                    table, partId, count, message, mode);
            throw new RetryableException(ex);
        }

        /**
         * Logs the first row of batchArgs as INSERT text and raises the table's discard or error
         * counter. It returns normally while that counter stays within its limit, and throws
         * NonRetryableException once the limit is exceeded or the error is of another kind.
         */
        private void translateSerialModeException(TableInfo tableInfo, List<List<Object>> batchArgs,
                                                  List<String> columnNameList, int affectRows, Exception ex) throws Exception {
            if (ex instanceof NonRetryableException) {
                throw ex;
            }

            String message = com.veldevel.tools.loaddump.utils.ExceptionUtils.getRootCauseMessage(ex);
            SubFile subFile = insertion.getSubFile();
            LoadContext ctx = writer.loadCtx;
            // Only the first row of batchArgs is rendered, which in serial mode is the single
            // failing row.
            StringBuilder insertSql = tableInfo.toInsertSql(new Record(batchArgs.get(0)), columnNameList);
            if (com.veldevel.tools.loaddump.utils.ExceptionUtils.isDiscardRecord(message)) {
                DIS_RECORD_LOGGER.error("{}", insertSql);
                if (ctx.incrementAndIsExceedMaxDiscards(tableInfo.getTable())) {
                    // Before giving up, the sub-file is credited with the batch bytes and the rows
                    // loaded so far, so its progress counts stay right.
                    subFile.addLoadedBytes(insertion.getByteSize());
                    subFile.addLoadedCount(affectRows);
                    throw new NonRetryableException("Too many discard records. Table: {}", tableInfo.getSchemaTable());
                }
            } else if (com.veldevel.tools.loaddump.utils.ExceptionUtils.isBadRecord(message)) {
                BAD_RECORD_LOGGER.error("{}", insertSql);
                if (ctx.incrementAndIsExceedMaxErrors(tableInfo.getTable())) {
                    subFile.addLoadedBytes(insertion.getByteSize());
                    subFile.addLoadedCount(affectRows);
                    throw new NonRetryableException("Too many bad records. Table: {}", tableInfo.getSchemaTable());
                }
            } else {
                // 其它类型错误直接抛出
                log.error("Other Error: \"{}\". SQL: {};", message, insertSql);
                throw new NonRetryableException(ex);
            }
        }

    }

    /**
     * Any exception from the checks, the pause wait or the retryer, including running out of
     * attempts, marks the sub-file failed rather than propagating.
     */
    @Override
    public void onEvent(Insertion insertion) throws Exception {
        String table = insertion.getTable();
        SubFile subFile = insertion.getSubFile();
        try {
            // 超过最大错误条数，结束任务
            if (loadCtx.isExceedMaxErrors(table)) {
                // Nothing need to do.
                loadCtx.batchConsumed(insertion);
                return;
            }
            long partitionId = insertion.getPartitionId();
            // The table must already have an entry in the status map; a missing one throws here
            // and fails the sub-file in the catch below.
            LoadStatus loadStatus = tableLoadStatusMap.get(table).computeIfAbsent(partitionId, (key) ->
                    new LoadStatus(false, 0.01D));
            if (LoadStatus.LoadMode.SLOW.equals(loadStatus.getLoadMode())) {
                log.debug("[SLOW] {}, Table: \"{}\", Partition: {}", loadStatus, table, partitionId);
                // Slow mode only adds a 100 ms delay before each batch; it does not wait for the
                // status to change.
                Thread.sleep(100L);
            }
            AtomicLong beginTimeMillis = new AtomicLong(0);
            while (LoadStatus.LoadMode.PAUSE.equals(loadStatus.getLoadMode())) {
                log.debug("[PAUSE] {}, Table: \"{}\", Partition: {}", loadStatus, table, partitionId);
                Thread.sleep(100L);
                // 暂停时间超过最大等待时间则抛出异常
                long currentTimeMillis = System.currentTimeMillis();
                // The pause clock starts at the first check after the first sleep, so the limit
                // counts from roughly 100 ms after pausing began.
                beginTimeMillis.compareAndSet(0, currentTimeMillis);
                long elapsedTimeMillis = currentTimeMillis - beginTimeMillis.get();
                // For example, a 60,000 ms maximum wait ends the pause after about 600 sleeps with
                // an IllegalStateException, which fails the sub-file.
                if (elapsedTimeMillis >= parameter.getMaxWaitTimeMillis()) {
                    throw new IllegalStateException(
                            "The memory of leader server: " + loadStatus.getLeaderServer() + " is not released for more than "
                                    + elapsedTimeMillis + " millis. Table: \"" + table + "\", Partition: "
                                    + partitionId);
                }
            }

            // 确认目前总缓冲区未超过最大缓冲区限制
            int recordCount = insertion.getRecordCount();
            // Spins in 50 ms steps until enough permits are free; the permits are released once
            // the retryer has finished.
            while (!flowLimiter.tryAcquire(recordCount)) {
                // 等待其它批次释放许可
                Thread.sleep(50L);
                if (log.isDebugEnabled()) {
                    log.debug("Retry to acquire permits: {}. Maximum Permits: {}, Table: \"{}\", Partition: {}",
                            recordCount, flowLimiter.getPermits(), table, partitionId);
                }
            }
            try {
                retryer.call(retryCallback.withInsertion(insertion));
            } finally {
                // Permits are released once per batch after every attempt has finished, whatever
                // the result.
                flowLimiter.release(recordCount);
            }
        } catch (Throwable ex) {
            // The batch still counts as consumed on failure, so progress tracking does not wait
            // for it forever.
            loadCtx.batchConsumed(insertion);
            subFile.setTaskState(TaskState.FAILURE);
            subFile
                    .setMessage(MessageFormat.format("Load data into \"{0}\".\"{1}\" failed! {2}",
                            subFile.getSchemaName(), subFile.getObjectName(), ExceptionUtils.getRootCauseMessage(ex)));
        }
    }

    /**
     * A waiting connection future takes priority; its result is used once and the future is
     * cleared in the finally block.
     */
    public Connection getConnection() {
        try {
            if (connectionFuture != null) {
                this.connectionHolder = connectionFuture.get();
            }
            if (connectionHolder == null || connectionHolder.isClosed()) {
                this.resetConnection();
            }
            return connectionHolder;
        } catch (Throwable e) {
            if (e instanceof InterruptedException) {
                // An interrupted wait stops retrying; any other failure, including a failed
                // future, is returned to the retryer as retryable.
                throw new NonRetryableException(e);
            }
            throw new RetryableException(e);
        } finally {
            this.connectionFuture = null;
        }
    }

    /**
     * Does nothing while the current connection is open, so calling it more than once is harmless.
     */
    public void resetConnection() throws Throwable {
        if (connectionHolder == null || connectionHolder.isClosed()) {
            // Cached statements belong to the old connection, so they are all dropped (and closed
            // by the removal listener) before a new one is opened.
            pstmtCache.invalidateAll();
            JdbcUtils.close(connectionHolder);
            log.warn("The connection holder is invalid or closed, reset a new direct connection now...");
            try {
                Stopwatch stopwatch = Stopwatch.createStarted();
                this.connectionHolder = connectionKey.getSessionManager().getPooledBizConnection();
                log.warn("Reset a new direct connection and init session variables finished. Elapsed: {}", stopwatch);
            } catch (Exception e) {
                // Throws the root cause, which getConnection turns into a retryable or
                // non-retryable error.
                throw ExceptionUtils.getRootCause(e);
            }
        }
    }

    /**
     * Failures while closing are only logged at debug level, so shutdown never throws.
     */
    @Override
    public void shutdown() {
        try {
            if (connectionFuture != null) {
                // Cancels a connection that was never taken so that a pending open does not keep
                // running.
                connectionFuture.cancel(true);
            }
            if (connectionHolder != null && !connectionHolder.isClosed()) {
                connectionHolder.close();
            }
            if (pstmtCache != null) {
                pstmtCache.invalidateAll();
            }
        } catch (Exception ex) {
            log.debug("Shutdown connection failed. Reason: {}",
                    com.veldevel.tools.loaddump.utils.ExceptionUtils.getRootCauseMessage(ex));
        }
    }

    /**
     * The future is read only by the next getConnection call.
     */
    public void setConnectionFuture(CompletableFuture<Connection> connectionFuture) {
        this.connectionFuture = connectionFuture;
    }

    public void setTableLoadStatusMap(
            Map<String, Map<Long, LoadStatus>> tableLoadStatusMap) {
        this.tableLoadStatusMap = tableLoadStatusMap;
    }

    /**
     * Exposes the live cache, so invalidating entries through it closes their statements.
     */
    public Cache<String, PreparedStatement> getPstmtCache() {
        return pstmtCache;
    }

}
