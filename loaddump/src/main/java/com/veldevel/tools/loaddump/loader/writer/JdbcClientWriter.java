/*
 * Writes batches of parsed records to a database over JDBC, with each write run through a retry
 * loop. `onEvent` checks the table's error budget, then hands the one shared `RetryCallback` to a
 * Guava-retrying `Retryer`. The retryer repeats the write only on `RetryableException`, waits
 * longer after each failure, and stops as `SmartStopStrategy` decides. The callback builds SQL
 * from the records, handles replace-data by deleting or switching to REPLACE INTO, and executes
 * the write as a multi-row statement, a JDBC batch or one statement per row. It then adds loaded
 * counts and bytes to the sub-file and the meter. The writer keeps one connection, taken from a
 * pending future or the session manager, and the callback holds state for one insertion at a time.
 */
package com.veldevel.tools.loaddump.loader.writer;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.exception.NonRetryableException;
import com.veldevel.tools.loaddump.common.exception.RetryableException;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.SqlContext;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.loader.LoadContext;
import com.veldevel.tools.loaddump.loader.SmartStopStrategy;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.JdbcUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.loaddump.utils.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcClientWriter extends AbstractOceanBaseWriter {

    private static final Logger log = LoggerFactory.getLogger(JdbcClientWriter.class);

    /**
     * With fail-fast the retryer gets a single attempt; otherwise it gets five, both passed to
     * `SmartStopStrategy` as the attempt limit.
     */
    private static final int MIN_RETRY_TIMES = 1;
    private static final int MAX_RETRY_TIMES = 5;

    /**
     * Named loggers, so the SQL of rejected rows can be routed to their own log outputs, separate
     * from the class logger.
     */
    private static final Logger BAD_RECORD_LOGGER = LoggerFactory.getLogger("BadRecordLogger");
    private static final Logger DIS_RECORD_LOGGER = LoggerFactory.getLogger("DisRecordLogger");

    /**
     * Built once per writer and reused for every insertion; `retryCallback` is likewise a single
     * instance that `withInsertion` re-arms before each call.
     */
    protected final Retryer<Boolean> retryer;
    protected final RetryCallback retryCallback;

    protected Database database;
    protected boolean replaceData;
    protected AtomicBoolean supervisor;
    protected ConnectionKey connectionKey;
    /**
     * The current connection, reused across batches until it is found null or closed, at which
     * point `resetConnection` replaces it.
     */
    protected Connection connectionHolder;

    /**
     * A connection prepared elsewhere and set through `setConnectionFuture`; `getConnection` takes
     * its result once and then clears it.
     */
    protected CompletableFuture<Connection> connectionFuture;

    public JdbcClientWriter(AtomicBoolean supervisor, LoadParameter parameter) {
        super(parameter);

        this.connectionKey = parameter.getConnectionKey();
        this.supervisor = supervisor;
        this.retryCallback = new RetryCallback(this);

        this.database = parameter.getDatabase();
        this.replaceData = parameter.isReplaceData();
        this.retryer = createRetryer(parameter.isFailFast() ? MIN_RETRY_TIMES : MAX_RETRY_TIMES);
    }

    private Retryer<Boolean> createRetryer(int maxAttempts) {
        // Only `RetryableException` leads to another attempt, with an exponentially growing wait
        // capped at 60 seconds. Any other exception ends `call` at once and reaches the catch in
        // `onEvent`.
        return RetryerBuilder.<Boolean>newBuilder()
                .retryIfExceptionOfType(RetryableException.class)
                .withWaitStrategy(WaitStrategies.exponentialWait(1, 60, TimeUnit.SECONDS))
                .withStopStrategy(new SmartStopStrategy(this.supervisor, maxAttempts))
                .build();
    }

    @Override
    public void onEvent(Insertion insertion) {
        String table = insertion.getTable();
        SubFile subFile = insertion.getSubFile();
        try {
            // Once the table's error budget is used up, the batch is not written, but it is still
            // marked consumed so the load context's accounting advances.
            if (this.loadCtx.isExceedMaxErrors(table)) {
                loadCtx.batchConsumed(insertion);
                return;
            }
            // On success `RetryCallback.call` marks the batch consumed. When the retryer gives up
            // or a non-retryable error escapes, the catch below does it instead, so the batch is
            // counted either way.
            this.retryer.call(retryCallback.withInsertion(insertion));
        } catch (Throwable ex) {
            // A failed batch fails its whole sub-file, e.g. message `Load data into "s"."t"
            // failed! <root cause>`.
            subFile.setTaskState(TaskState.FAILURE);
            subFile.setMessage(MessageFormat.format("Load data into \"{0}\".\"{1}\" failed! {2}", subFile.getSchemaName(),
                    subFile.getObjectName(), ExceptionUtils.getRootCauseMessage(ex)));
            this.loadCtx.batchConsumed(insertion);
        }
    }


    /**
     * Prefers the result of a pending future, otherwise reuses the held connection, and reconnects
     * if it is null or closed. Any failure becomes a `RetryableException` so the retryer tries
     * again, except an interrupt, which is made non-retryable so the retry loop stops.
     */
    public Connection getConnection() {
        try {
            if (connectionFuture != null) {
                this.connectionHolder = connectionFuture.get();
            }
            if (this.connectionHolder == null || this.connectionHolder.isClosed()) {
                this.resetConnection();
            }
            return connectionHolder;
        } catch (Throwable e) {
            if (e instanceof InterruptedException) {
                throw new NonRetryableException(e);
            }
            throw new RetryableException(e);
        } finally {
            // Cleared even when `get` failed, so a future is used at most once and later calls
            // fall back to the session manager.
            connectionFuture = null;
        }
    }

    /**
     * Repeats the null-or-closed check, so calling it on a live connection does nothing. A failure
     * from the session manager is rethrown as its root cause, which `getConnection` then wraps as
     * retryable.
     */
    public void resetConnection() throws Throwable {
        if (this.connectionHolder == null || this.connectionHolder.isClosed()) {
            JdbcUtils.close(this.connectionHolder);
            log.warn("The connection holder is invalid or closed, reset a new direct connection now...");
            try {
                Stopwatch stopwatch = Stopwatch.createStarted();
                this.connectionHolder = this.connectionKey.getSessionManager().getPooledBizConnection();
                log.warn("Reset a new direct connection and init session variables " + "finished. Elapsed: {}", stopwatch);
            } catch (Exception e) {
                throw ExceptionUtils.getRootCause(e);
            }
        }
    }

    /**
     * Cancels a pending connection future with interruption allowed and closes the held
     * connection; errors here are only logged at debug level.
     */
    @Override
    public void shutdown() {
        try {
            if (this.connectionFuture != null) {
                this.connectionFuture.cancel(true);
            }
            if (this.connectionHolder != null && !this.connectionHolder.isClosed()) {
                this.connectionHolder.close();
            }
        } catch (Exception ex) {
            log.debug("Shutdown connection failed. Reason: {}", ExceptionUtils.getRootCauseMessage(ex));
        }
    }

    public void setConnectionFuture(CompletableFuture<Connection> connectionFuture) {
        this.connectionFuture = connectionFuture;
    }

    /**
     * Callable run by the retryer; every attempt for one insertion goes through the same instance,
     * so the fields set in `withInsertion` persist across attempts.
     */
    public static class RetryCallback implements Callable<Boolean> {

        protected JdbcClientWriter writer;
        protected Insertion insertion;
        /**
         * The replace behaviour for the current insertion, which can be true even when the
         * writer's own flag is false.
         */
        protected boolean replaceData;

        public RetryCallback(JdbcClientWriter writer) {
            this.writer = writer;
        }

        public RetryCallback withInsertion(Insertion insertion) {
            this.insertion = insertion;
            // A batch the reader marked as retried (--retry, from a chunk an earlier run visited)
            // is written as with --replace-data, so rows that run loaded are matched by their key
            // and not loaded twice: in MySQL mode their rows are deleted by key first, since REPLACE
            // INTO is switched on for the whole table. The mark is read here, before a failure
            // below sets it too.
            this.replaceData = writer.replaceData || insertion.isRetry();
            return this;
        }

        /**
         * The batch is marked consumed only after `doCall` returns normally; a throwing attempt
         * skips it, so a retried batch is not counted twice.
         */
        @Override
        public Boolean call() throws Exception {
            Boolean result = doCall();
            writer.loadCtx.batchConsumed(insertion);
            return result;
        }

        /**
         * Returns the completion status of the SQL contexts. An empty record list returns true
         * without taking a connection or touching any counters.
         */
        private Boolean doCall() throws Exception {
            List<Record> recordList = insertion.getRecordList();
            if (CollectionUtils.isEmpty(recordList)) {
                return true;
            }
            SubFile subFile = insertion.getSubFile();
            String table = insertion.getTable();
            TableInfo tableInfo = this.writer.database.getTableInfo(table);
            boolean status = true;
            int affectRows = 0;
            int recordCount = recordList.size();
            // Checked again because retries can run after other batches have pushed the table over
            // its limit. The sub-file is marked failed, but returning true stops further attempts.
            if (this.writer.loadCtx.isExceedMaxErrors(table)) {
                log.error("Too many errors occurred while loading into table \"{}\"", table);
                subFile.setTaskState(TaskState.FAILURE);
                return true;
            }
            Connection conn = this.writer.getConnection();
            // Three cases. Writer-level replace in MySQL mode switches the shared `TableInfo` to a
            // REPLACE INTO prefix. On a first attempt in MySQL mode or on a server older than
            // 2.2.76, rows are deleted by key, but only if the table has a primary or unique key.
            // Otherwise plain inserts follow.
            if (this.replaceData) {
                if (tableInfo.isMySqlMode() && this.writer.replaceData) {
                    tableInfo.switchToReplaceIntoPrefix();
                } else if (!insertion.isRetried() && (tableInfo.isMySqlMode() || tableInfo.getServer().isPrevious("2.2.76"))
                        && (tableInfo.hasPrimaryKey() || tableInfo.hasUniqueKey())) {
                    // Building the delete sets `retried`, so a later attempt of the same insertion
                    // skips this delete and does not remove rows twice.
                    SqlContext ctx = buildBatchDeleteSqlContext(tableInfo, recordList);
                    int deletedRows = executeUpdate(conn, ctx);
                    log.info("Delete {} duplicated records with --replace-data success", deletedRows);
                }
            }
            // `begin` is only set when timing will be logged below; otherwise it stays 0 and is
            // never read.
            long begin = 0;
            if (JavaOpts.isDebugable || log.isDebugEnabled()) {
                begin = System.nanoTime();
            }
            // In batch mode all records go into one context. A logical database runs it as a JDBC
            // batch with one parameter set per row; any other database runs a single multi-row
            // statement.
            if (Insertion.Mode.BATCH == insertion.getMode()) {
                SqlContext ctx = buildBatchSqlContext(tableInfo, recordList, this.writer.parameter.isHbaseFormat());
                // Dry run reports every record in the context as affected without executing
                // anything, although a connection has already been taken above.
                if (JavaOpts.isDryRunMode) {
                    affectRows = ctx.getCount();
                } else {
                    try {
                        if (this.writer.database.isLogicalDatabase()) {
                            affectRows = executeBatch(conn, ctx);
                        } else {
                            affectRows = executeUpdate(conn, ctx);
                        }
                    } catch (Exception ex) {
                        // Returns normally only for a single record without replace-data, after it
                        // has been logged as bad or discarded; then `affectRows` stays 0. Every
                        // other path throws.
                        translateBatchModeException(tableInfo, ex);
                    }
                }
                status = ctx.isCompleted();
            } else {
                // Serial mode sends one statement per record, and each row counts as at most one
                // affected row even when a replace reports two. A failing row is logged and
                // skipped unless a budget is exceeded or the error is unclassified, so the rows
                // after it still load.
                for (SqlContext ctx : buildSerialSqlContext(tableInfo, recordList)) {
                    status &= ctx.isCompleted();
                    try {
                        affectRows += Math.min(executeUpdate(conn, ctx), 1);
                    } catch (Exception ex) {
                        translateSerialModeException(tableInfo, ctx.getBatchArgs(), insertion.getFieldNameList(), affectRows, ex);
                    } finally {
                        // Releases each row's context after use, whether or not it succeeded.
                        ctx.clearAll();
                    }
                }
            }
            if (JavaOpts.isDebugable || log.isDebugEnabled()) {
                String schemaTable = tableInfo.getSchemaTable();
                String threadName = Thread.currentThread().getName();
                // Nanoseconds divided by 1,000,000 gives milliseconds, e.g. 25,000,000 ns gives 25
                // ms.
                long elapsed = (System.nanoTime() - begin) / 1000000;
                log.info("[{}] JDBC insert {} rows elapsed: {} ms. Table: {}", threadName, recordCount, elapsed, schemaTable);
            }

            // Replaces can make affectRows larger than the batch. Capping keeps the
            // loaded count no higher than the records sent, e.g. min(12, 10) = 10.
            int loadedCount = Math.min(affectRows, recordCount);
            long byteSize = insertion.getByteSize();
            String leaderServer = insertion.getLeaderServer();
            // The leader server's consumed-slot count is passed to the meter together with the
            // loaded rows and bytes.
            long consumed =this.writer.getConsumedSlots(leaderServer);
            this.writer.meter.mark(leaderServer, loadedCount, byteSize, consumed);
            // Reached only when the attempt completes; an attempt that throws adds nothing here,
            // apart from the partial counts `translateSerialModeException` records before giving
            // up.
            subFile.addLoadedBytes(byteSize);
            subFile.addLoadedCount(loadedCount);
            return status;
        }

        protected List<SqlContext> buildSerialSqlContext(TableInfo tableInfo, List<Record> recordList) {
            // MERGE is used for replace-data only in Oracle mode on servers not older than 2.2.76,
            // and only when the table has primary columns or a non-null unique key. In every other
            // case plain single-row inserts are built.
            if (this.replaceData && tableInfo.isOracleMode() && !tableInfo.getServer().isPrevious("2.2.76") && (CollectionUtils.isNotEmpty(tableInfo.getPrimaryCols()) || MapUtils.isNotEmpty(tableInfo.getNotNullUniqueKeyMap()))) {
                return SqlUtils.translateMergeIntoSingleStatement(tableInfo, recordList, insertion.getFieldNameList());
            } else {
                return SqlUtils.translateInsertSingleValueSqlContext(tableInfo, recordList, insertion.getFieldNameList());
            }
        }

        /**
         * The built context is cached on the insertion, and `retried` is set to say so. The
         * HBase-format overload is called without the field name list.
         */
        protected SqlContext buildBatchSqlContext(TableInfo tableInfo, List<Record> recordList, boolean isHbase) {
            SqlContext ctx = insertion.getSqlContext();
            // Without replace-data, a retry reuses the cached statement and arguments. With
            // replace-data, the cached context may be the delete from buildBatchDeleteSqlContext, so it is rebuilt.
            if (ctx != null && insertion.isRetried() && !this.replaceData) {
                return ctx;
            }
            List<String> fieldNameList = insertion.getFieldNameList();
            if (this.writer.database.isLogicalDatabase()) {
                ctx = SqlUtils.translateInsertBatchValueSqlContext(tableInfo, recordList, fieldNameList);
            } else {
                try {
                    if (isHbase) {
                        ctx = SqlUtils.translateInsertMultiValuesSqlContext(tableInfo, recordList);
                    } else {
                        ctx = SqlUtils.translateInsertMultiValuesSqlContext(tableInfo, recordList, fieldNameList);
                    }
                } catch (Exception e) {
                    // Fall back to a batched single-value statement
                    ctx = SqlUtils.translateInsertBatchValueSqlContext(tableInfo, recordList, fieldNameList);
                }
            }
            // Marks that a statement for this insertion is cached, which the next attempt checks
            // before rebuilding.
            insertion.setRetried(true);
            insertion.setSqlContext(ctx);
            return insertion.getSqlContext();
        }

        /**
         * Stores the delete in the same cached slot that `buildBatchSqlContext` uses, which is why
         * that method rebuilds under replace-data.
         */
        protected SqlContext buildBatchDeleteSqlContext(TableInfo tableInfo, List<Record> recordList) {
            SqlContext ctx = insertion.getSqlContext();
            if (ctx != null && insertion.isRetried() && this.replaceData) {
                return ctx;
            }
            ctx = SqlUtils.translateDeleteSqlContext(tableInfo, recordList);
            insertion.setRetried(true);
            insertion.setSqlContext(ctx);
            return insertion.getSqlContext();
        }

        /**
         * Binds every row's arguments into one statement with a running index, since each setter
         * returns the next free parameter index. For example, 2 rows of 3 columns fill parameters
         * 1 to 6. The setter is chosen by column position. A count of zero returns 0 without
         * preparing anything. Failures are wrapped in `SQLException`, and the root-cause message
         * callers inspect still comes from the driver error.
         */
        public int executeUpdate(Connection conn, SqlContext ctx) throws Exception {
            if (ctx.getCount() == 0) {
                return 0;
            }
            final String sql = ctx.getSql();
            final List<List<Object>> batchArgs = ctx.getBatchArgs();
            try (PreparedStatement pstmt = conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(sql))) {
                pstmt.clearParameters();
                int index = 1;
                for (List<Object> args : batchArgs) {
                    for (int i = 0; i < args.size(); i++) {
                        index = ctx.getPsStmtSetters().get(i).setObject(args.get(i), index, pstmt);
                    }
                }
                return pstmt.executeUpdate();
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("SQL: {}, args: {}", sql, batchArgs);
                }
                throw new SQLException(ex);
            }
        }

        /**
         * Restarts the index at 1 for each row and adds one batch entry per row. The batch runs in
         * its own transaction: commit on success, rollback on failure, and auto-commit restored in
         * finally. Entries reported as `SUCCESS_NO_INFO` count as 1 and `EXECUTE_FAILED` as 0, so
         * [1, -2, -3] sums to 2.
         */
        public int executeBatch(Connection conn, SqlContext ctx) throws Exception {
            if (ctx.getCount() == 0) {
                return 0;
            }
            final String sql = ctx.getSql();
            final List<List<Object>> batchArgs = ctx.getBatchArgs();
            conn.setAutoCommit(false);
            try (PreparedStatement pstmt = conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(sql))) {
                pstmt.clearParameters();
                int index;
                for (final List<Object> args : batchArgs) {
                    index = 1;
                    for (int i = 0; i < args.size(); i++) {
                        index = ctx.getPsStmtSetters().get(i).setObject(args.get(i), index, pstmt);
                    }
                    pstmt.addBatch();
                }
                final int[] arr = pstmt.executeBatch();
                conn.commit();
                pstmt.clearBatch();
                return Arrays.stream(arr).map(s -> s == Statement.SUCCESS_NO_INFO ? 1
                        : (s == Statement.EXECUTE_FAILED ? 0 : s)).sum();
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("SQL: {}, args: {}", sql, batchArgs);
                }
                conn.rollback();
                throw new SQLException(ex);
            } finally {
                conn.setAutoCommit(true);
            }
        }

        /**
         * Decides how a failed batch attempt continues: bad or discarded rows switch the insertion
         * to serial mode, network or observer errors keep batch mode, and anything else stops with
         * `NonRetryableException`.
         */
        private void translateBatchModeException(@NonNull TableInfo tableInfo, @NonNull Exception ex) throws Exception {
            if (ex instanceof NonRetryableException) {
                throw ex;
            }

            int count = this.insertion.getRecordCount();
            String message = ExceptionUtils.getRootCauseMessage(ex);

            if (ExceptionUtils.isBadRecord(message) || ExceptionUtils.isDiscardRecord(message)) {

                // A single record without --replace-data is handled directly as a serial-mode failure.
                if (count < 2 && !this.replaceData) {
                    translateSerialModeException(tableInfo, this.insertion.getSqlContext().getBatchArgs(),
                            this.insertion.getFieldNameList(), 1, ex);
                    return;
                } else {

                    // Oracle-mode servers before 2.2.76 are not switched to serialized mode.
                    boolean shouldRetry = !tableInfo.isOracleMode() || !tableInfo.getServer().isPrevious("2.2.76");

                    // When no switch is made, the insertion is left as it was, yet the
                    // `RetryableException` below still triggers another attempt in the same mode.
                    if (shouldRetry) {
                        // Retry in serialized mode
                        this.insertion.setRetry(true);
                        // Clearing `retried` makes the next attempt build new per-row statements
                        // instead of reusing the cached batch context.
                        this.insertion.setRetried(false);
                        this.insertion.setMode(Insertion.Mode.SERIAL);
                    }
                }

            } else if (ExceptionUtils.isObserverError(message) || ExceptionUtils.isNetworkError(message)) {

                // A table without primary columns is not retried after a network or observer
                // error; one that has them is retried in batch mode with the cached statement.
                if (!CollectionUtils.isNotEmpty(tableInfo.getPrimaryCols())) {
                    log.error("Other Error: ", ex);
                    throw new NonRetryableException(ex);
                }
                this.insertion.setMode(Insertion.Mode.BATCH);
                this.insertion.setRetried(true);
                this.insertion.setRetry(true);

            } else {
                log.error("Other Error: ", ex);
                throw new NonRetryableException(ex);
            }
            // retry
            String table = this.insertion.getTable();
            long partId = this.insertion.getPartitionId();
            Insertion.Mode mode = this.insertion.getMode();
            log.warn("Retry Table: \"{}\", Partition: {}. Records: {}. Error: {}. Retry Mode: {}.", table, partId,
                    count, message, mode);
            // This exception type is the one the retryer is configured to retry on.
            throw new RetryableException(ex);
        }

        /**
         * Logs the failing row, counts it against the table's discard or bad-record budget, and
         * returns so the caller can go on. Once a budget is exceeded, it adds the bytes and the
         * rows loaded so far to the sub-file and stops with a non-retryable error. Unclassified
         * errors stop at once.
         */
        private void translateSerialModeException(TableInfo tableInfo, List<List<Object>> batchArgs,
                                                  List<String> columnNameList, int affectRows, Exception ex) throws Exception {
            if (ex instanceof NonRetryableException) {
                throw ex;
            }
            String message = ExceptionUtils.getRootCauseMessage(ex);

            SubFile subFile = this.insertion.getSubFile();
            LoadContext ctx = this.writer.loadCtx;
            // Only the first argument row is rendered; in serial mode each context holds a single
            // row.
            StringBuilder insertSql = tableInfo.toLogSql(new Record(batchArgs.get(0)), columnNameList);
            if (ExceptionUtils.isDiscardRecord(message)) {
                DIS_RECORD_LOGGER.error("{}\nCause: {}\n", insertSql, ExceptionUtils.getRootCauseMessage(ex));
                if (ctx.incrementAndIsExceedMaxDiscards(tableInfo.getTable())) {
                    subFile.addLoadedBytes(this.insertion.getByteSize());
                    subFile.addLoadedCount(affectRows);
                    throw new NonRetryableException("Too many discard records. Table: {}", tableInfo.getSchemaTable());
                }
            } else if (ExceptionUtils.isBadRecord(message)) {
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", insertSql, ExceptionUtils.getRootCauseMessage(ex));
                if (ctx.incrementAndIsExceedMaxErrors(tableInfo.getTable())) {
                    subFile.addLoadedBytes(this.insertion.getByteSize());
                    subFile.addLoadedCount(affectRows);
                    throw new NonRetryableException("Too many bad records. Table: {}", tableInfo.getSchemaTable());
                }
            } else {
                log.error("Other Error: \"{}\". SQL: {};", message, insertSql);
                throw new NonRetryableException(ex);
            }
        }
    }
}
