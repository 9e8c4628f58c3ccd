/*
 * Wraps one OceanBase direct-load statement as a connection with a small lifecycle. Callers call
 * begin, obtain statements from prepareStatement that write row buckets through insert, then
 * commit, or else rollback, and finally close. All four lifecycle methods serialize on one lock
 * and move a shared state field through INIT, BEGIN, COMMITTING and CLOSED. A stopwatch started
 * once begin succeeds splits the load into write time and commit time. Builder validates the
 * settings and creates the client connection and statement, and DirectPathConnectionHolder keeps
 * those settings and builds the connection only when getConn is first called.
 */
package com.veldevel.tools.loaddump.directpath;

import com.alipay.oceanbase.rpc.direct_load.ObDirectLoadBucket;
import com.alipay.oceanbase.rpc.direct_load.ObDirectLoadConnection;
import com.alipay.oceanbase.rpc.direct_load.ObDirectLoadManager;
import com.alipay.oceanbase.rpc.direct_load.ObDirectLoadStatement;
import com.alipay.oceanbase.rpc.direct_load.future.ObDirectLoadStatementFuture;
import com.alipay.oceanbase.rpc.protocol.payload.impl.ObLoadDupActionType;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.common.model.SessionConfig;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.loaddump.utils.TimeUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DirectPathConnection extends AbstractRestrictedConnection {

    private static final Logger log = LoggerFactory.getLogger(DirectPathConnection.class);

    /**
     * Transitions: INIT at construction, BEGIN once begin succeeds, COMMITTING as soon as
     * commitAsync is issued (kept even if the commit then fails), and CLOSED after close. Rollback
     * leaves the state unchanged.
     */
    enum State {
        INIT,
        BEGIN,
        COMMITTING,
        CLOSED
    }

    /**
     * Written only while holding lock; the query methods and prepareStatement read it without the
     * lock.
     */
    private State state;
    private ObDirectLoadStatement stmt;
    /**
     * Serializes begin, commit, rollback and close, so two threads cannot both start or commit the
     * same load.
     */
    private final Object lock = new Object();
    /**
     * Null until begin succeeds, so getTotalElapsed needs a successful begin first; commit stops
     * it in its finally block.
     */
    private Stopwatch sw;
    /**
     * Milliseconds spent in commitAsync and await. For example, a stopwatch reading of 8000 after
     * await minus a writeElapsed of 5000 gives 3000.
     */
    private long commitElapsed;
    /**
     * Milliseconds from the end of begin to the start of commit, covering every write.
     */
    private long writeElapsed;

    /**
     * Only Builder.build creates instances, always with a statement that has not yet begun.
     */
    private DirectPathConnection(ObDirectLoadStatement stmt) {
        this.stmt = stmt;
        this.state = State.INIT;
    }

    /**
     * Does nothing in BEGIN or COMMITTING, so repeated calls are harmless. It fails with
     * IllegalStateException once closed and wraps any begin failure in SQLException.
     */
    public void begin() throws SQLException {
        synchronized (this.lock) {
            if (this.state == State.INIT) {
                try {
                    log.info("Direct load for table \"{}\" begins in async mode", stmt.getTableName());
                    // The begin future is polled once per second rather than awaited, so the log
                    // shows progress while the server prepares the load.
                    ObDirectLoadStatementFuture beginFuture = stmt.beginAsync();
                    while (!beginFuture.isDone()) {
                        log.info("Direct load for table \"{}\" waiting until begin phase is done...",
                                stmt.getTableName());
                        Thread.sleep(1000);
                    }
                    // On failure the cause is rethrown and wrapped by the catch below. State stays
                    // INIT, so a later begin issues beginAsync again.
                    if (!beginFuture.isSuccess()) {
                        throw beginFuture.cause();
                    }
                    log.info("Direct load for table \"{}\" begin phase finished", stmt.getTableName());
                    this.state = State.BEGIN;
                    // The stopwatch starts only after the begin phase, so begin time counts toward
                    // neither write nor commit time.
                    sw = Stopwatch.createStarted();
                } catch (Exception ex) {
                    throw new SQLException(ex);
                }
            } else if (this.state == State.CLOSED) {
                throw new IllegalStateException("Attempt to begin a closed connection");
            }
        }
    }

    @Override
    public void commit() throws SQLException {
        synchronized (this.lock) {
            if (this.state == State.BEGIN) {
                try {
                    // Taken before commitAsync, so the write time excludes every part of the
                    // commit.
                    this.writeElapsed = sw.elapsed(TimeUnit.MILLISECONDS);
                    ObDirectLoadStatementFuture commitFuture = this.stmt.commitAsync();
                    // Set before waiting so that isCommitting reports true throughout the await
                    // and rollback accepts this state if the commit fails.
                    this.state = State.COMMITTING;
                    log.info("Commit load task on table \"{}\". "
                            + "This might take a while. Please wait...", getTableName());
                    commitFuture.await();
                    // Computed before the success check, so a failed commit still records how long
                    // it ran.
                    this.commitElapsed = sw.elapsed(TimeUnit.MILLISECONDS) - this.writeElapsed;
                    if (!commitFuture.isSuccess()) {
                        throw commitFuture.cause();
                    }
                    log.info("Load task on table \"{}\" is committed successfully! Elapsed: {}",
                            getTableName(), getCommitElapsed());
                } catch (Exception e) {
                    throw new SQLException(e);
                } finally {
                    // Stopped on success and on failure alike, which fixes the value later
                    // reported by getTotalElapsed.
                    sw.stop();
                }
            } else {
                log.warn("Commit phase is skipped since no data has been written.");
            }
        }
    }

    @Override
    public void rollback() throws SQLException {
        synchronized (this.lock) {
            // The stopwatch is already stopped when a commit attempt has finished
            if (sw != null && sw.isRunning()) {
                sw.stop();
            }
            if (this.state == State.BEGIN || this.state == State.COMMITTING) {
                try {
                    // Each close has its own try so that a failing statement close still lets the
                    // connection close.
                    this.stmt.close();
                } catch (Exception e) {
                    log.error("Close direct load statement failed. Error: ", e);
                }
                try {
                    this.stmt.getConnection().close();
                } catch (Exception e) {
                    log.error("Close direct load connection failed. Error: ", e);
                }
            } else {
                throw new IllegalStateException("Rollback transaction failed as connection state is not BEGIN or COMMITTING");
            }
        }
    }

    @Override
    public void close() {
        synchronized (this.lock) {
            if (this.state != null && this.state != State.CLOSED) {
                try {
                    this.stmt.close();
                } catch (Exception e) {
                    log.error("Close direct load statement failed. Error: ", e);
                }
                try {
                    this.stmt.getConnection().close();
                } catch (Exception e) {
                    log.error("Close direct load connection failed. Error: ", e);
                }
                this.state = State.CLOSED;
            }
        }
    }

    @Override
    public DirectPathPreparedStatement createStatement() throws SQLException {
        // A plain statement is the same as a prepared one, because the SQL text is never used.
        return prepareStatement(null);
    }

    @Override
    public DirectPathPreparedStatement prepareStatement(String sql) throws SQLException {
        if (this.state == State.BEGIN) {
            return new DirectPathPreparedStatement(this);
        } else {
            throw new IllegalStateException("Create statement failed as connection state is not BEGIN");
        }
    }

    @Override
    public String getSchema() {
        throw new UnsupportedOperationException();
    }

    public String getTableName() {
        return this.stmt.getTableName();
    }

    @Override
    public boolean isClosed() {
        return this.state == State.CLOSED;
    }

    public boolean isCommitting() {
        return this.state == State.COMMITTING;
    }

    public boolean isInit() {
        return this.state == State.INIT;
    }

    /**
     * Sends the whole bucket in one write and reports one affected row per bucket row, in the form
     * of a batch update count; a bucket of 3 rows yields [1, 1, 1]. Any write failure surfaces as
     * SQLException.
     */
    int[] insert(ObDirectLoadBucket bucket) throws SQLException {
        try {
            this.stmt.write(bucket);
            int[] result = new int[bucket.getRowNum()];
            Arrays.fill(result, 1);
            return result;
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Collects connection and table-level load settings. Only build creates the client connection,
     * and it validates first.
     */
    public static class Builder {
        private String host;
        private int port;
        private String user;
        private String tenant;
        private String password;
        private String schema;
        private String table;
        private int parallel;
        private int thread;
        private long maxErrorCount;
        private ObLoadDupActionType duplicateKeyAction;
        private String loadMethod;
        private String cluster;
        private boolean publicCloud;
        private SessionConfig.DirectPathConfig directPathConfig;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder tenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder table(String table) {
            this.table = table;
            return this;
        }

        public Builder parallel(int parallel) {
            this.parallel = parallel;
            return this;
        }

        public Builder thread(int thread) {
            this.thread = thread;
            return this;
        }

        public Builder maxErrorCount(long maxErrorCount) {
            this.maxErrorCount = maxErrorCount;
            return this;
        }

        public Builder duplicateKeyAction(ObLoadDupActionType duplicateKeyAction) {
            this.duplicateKeyAction = duplicateKeyAction;
            return this;
        }

        public Builder loadMethod(String loadMethod) {
            this.loadMethod = loadMethod;
            return this;
        }

        public Builder cluster(String cluster) {
            this.cluster = cluster;
            return this;
        }

        public Builder publicCloud(boolean publicCloud) {
            this.publicCloud = publicCloud;
            return this;
        }

        public Builder directPathConfig(SessionConfig.DirectPathConfig directPathConfig) {
            this.directPathConfig = directPathConfig;
            return this;
        }

        /**
         * Port must be 1 to 65534, and parallel must be at least 1. Password, thread,
         * maxErrorCount, duplicateKeyAction, loadMethod and cluster are not checked.
         */
        public void validate() {
            Preconditions.checkArgument(StringUtils.isNotBlank(host), "Host is null.(host=%s)", host);
            Preconditions.checkArgument(port > 0 && port < 65535, "Port is invalid.(port=%s)", port);
            Preconditions.checkArgument(StringUtils.isNotBlank(user), "User Name is null.(user=%s)", user);
            Preconditions.checkArgument(StringUtils.isNotBlank(tenant), "Tenant Name is null.(tenant=%s)", tenant);
            Preconditions.checkArgument(StringUtils.isNotBlank(schema), "Schema Name is null.(schema=%s)", schema);
            Preconditions.checkArgument(StringUtils.isNotBlank(table), "Table Name is null.(table=%s)", table);
            Preconditions.checkArgument(Objects.nonNull(directPathConfig), "Direct load config is null. "
                    + "Check if the json tag \"direct_path_load\" is correctly configured in \"conf/session.config.json\"");
            Preconditions.checkArgument(parallel > 0, "Server Parallel is invalid.(--parallel=%s)", parallel);
        }

        public DirectPathConnection build() throws Exception {
            validate();
            // For a non-public-cloud cluster the login name becomes user@tenant#cluster, e.g.
            // "root", "sys", "c1" gives "root@sys#c1".
            String loginUser = cluster != null && !publicCloud ? user + "@" + tenant + "#" + cluster : user;
            // The heartbeat settings come from the direct-path config. The thread count sets the
            // client's parallel write, while parallel, set on the statement below, goes to the
            // server.
            ObDirectLoadConnection conn = ObDirectLoadManager.getConnectionBuilder()
                    .setServerInfo(host, port)
                    .setLoginInfo(tenant, loginUser, password, schema)
                    .setHeartBeatInfo(directPathConfig.getHeartbeatTimeout(), directPathConfig.getHeartbeatInterval())
                    .enableParallelWrite(thread)
                    .build();

            // The statement carries the table, duplicate-key action, error limit and load method,
            // and it uses the config's task timeout as its query timeout. It is built but not
            // begun, so the caller must still call begin.
            ObDirectLoadStatement stmt = conn.getStatementBuilder().setTableName(table).setDupAction(duplicateKeyAction).
                    setParallel(parallel).setMaxErrorRowCount(maxErrorCount).setLoadMethod(loadMethod)
                    .setQueryTimeout(directPathConfig.getTaskTimeout()).build();
            return new DirectPathConnection(stmt);
        }
    }

    /**
     * Holds the settings of one table's direct load and builds its connection on first use, so
     * that every table is validated up front and connected only when its data arrives.
     */
    public static class DirectPathConnectionHolder {
        /**
         * Each setter of the holder forwards to this builder, so one holder describes exactly one
         * table's load.
         */
        private final Builder builder = new Builder();
        private TableInfo tableInfo;
        /**
         * Volatile so that the unsynchronized first check in getConn sees a fully built connection
         * published by another thread.
         */
        private volatile DirectPathConnection conn;

        public DirectPathConnectionHolder host(String host) {
            builder.host(host);
            return this;
        }

        public DirectPathConnectionHolder port(int port) {
            builder.port(port);
            return this;
        }

        public DirectPathConnectionHolder user(String user) {
            builder.user(user);
            return this;
        }

        public DirectPathConnectionHolder tenant(String tenant) {
            builder.tenant(tenant);
            return this;
        }

        public DirectPathConnectionHolder password(String password) {
            builder.password(password);
            return this;
        }

        public DirectPathConnectionHolder schema(String schema) {
            builder.schema(schema);
            return this;
        }

        public DirectPathConnectionHolder table(String table) {
            builder.table(table);
            return this;
        }

        public DirectPathConnectionHolder parallel(int parallel) {
            builder.parallel(parallel);
            return this;
        }

        public DirectPathConnectionHolder thread(int thread) {
            builder.thread(thread);
            return this;
        }

        public DirectPathConnectionHolder maxErrorCount(long maxErrorCount) {
            builder.maxErrorCount(maxErrorCount);
            return this;
        }

        public DirectPathConnectionHolder duplicateKeyAction(ObLoadDupActionType duplicateKeyAction) {
            builder.duplicateKeyAction(duplicateKeyAction);
            return this;
        }

        public DirectPathConnectionHolder loadMethod(String loadMethod) {
            builder.loadMethod(loadMethod);
            return this;
        }

        public DirectPathConnectionHolder cluster(String cluster) {
            builder.cluster(cluster);
            return this;
        }

        public DirectPathConnectionHolder publicCloud(boolean publicCloud) {
            builder.publicCloud(publicCloud);
            return this;
        }

        public DirectPathConnectionHolder directPathConfig(SessionConfig.DirectPathConfig directPathConfig) {
            builder.directPathConfig(directPathConfig);
            return this;
        }

        public DirectPathConnectionHolder tableInfo(TableInfo tableInfo) {
            this.tableInfo = tableInfo;
            return this;
        }

        public void validate() {
            // Adds the table info requirement to the builder's own checks, so holders can be
            // validated before any connection exists.
            Preconditions.checkArgument(tableInfo != null, "Table info is null.(table=%s)", builder.table);
            builder.validate();
        }

        /**
         * The connection, built by the first caller; later callers get the same one.
         */
        public DirectPathConnection getConn() throws Exception {
            // If build throws, conn stays null and the next call tries again.
            if (conn == null) {
                synchronized (this) {
                    if (conn == null) {
                        conn = builder.build();
                    }
                }
            }
            return conn;
        }

        public boolean isClosed() {
            // A holder whose connection was never built reports false here and in isCommitting.
            return conn != null && conn.isClosed();
        }

        public boolean isCommitting() {
            return conn != null && conn.isCommitting();
        }

        /**
         * Closes the connection if it was built; a closed one stays closed.
         */
        public void close() {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Time since begin finished, frozen once commit ends; while writes are still running it keeps
     * growing.
     */
    public String getTotalElapsed() {
        return TimeUtils.formatMilliseconds(sw.elapsed(TimeUnit.MILLISECONDS));
    }

    public String getCommitElapsed() {
        // Zero until commit has run.
        return TimeUtils.formatMilliseconds(commitElapsed);
    }

    public String getWriteElapsed() {
        // Zero until commit has run.
        return TimeUtils.formatMilliseconds(writeElapsed);
    }

}
