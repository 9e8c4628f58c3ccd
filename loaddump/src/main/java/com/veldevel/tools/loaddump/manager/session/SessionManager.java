/*
 * Builds and hands out database connections with session variables already applied, from two pools
 * (business and system) or as fresh driver connections. `init` must run first: it creates the
 * `DataSourceManager` and builds the two sets of session statements from `SessionProperties`
 * timeouts, with Oracle-mode date formats added to the business set. The pooled getters run those
 * statements once per physical connection and remember its id, so a reused connection is returned
 * as is. `createNewConnection` skips the pools, opens a driver connection, runs the caller's
 * options and retries a few transient failures. `close` destroys the pools and marks the manager
 * terminated.
 */
package com.veldevel.tools.loaddump.manager.session;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.exception.ConnectFailedException;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.manager.DataSourceManager;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.JdbcUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.loaddump.utils.TimeUtils;
import com.veldevel.tools.loaddump.vmoption.JvmArgs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Manager
 */
public class SessionManager {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Null until `init`, `INITIAL` after it and `TERMINATE` after `close`; the data source and
     * pooled-connection getters fail with `IllegalStateException` unless it is `INITIAL`.
     */
    private State state;
    private DataSourceManager dataSourceManager;
    /**
     * Holds the ids of physical pool connections that have already received their session
     * statements, so each one is set up once even though the pool returns it many times.
     */
    private final Set<Long> readyBizConnections;
    private final Set<Long> readySysConnections;
    private SessionOption initBizSessionVariables;
    private SessionOption initSysSessionVariables;

    public SessionManager() {
        this.readyBizConnections = new HashSet<>();
        this.readySysConnections = new HashSet<>();
    }

    /**
     * With default properties the shared timeouts are 5 minutes for queries (300,000,000
     * microseconds) and 1 minute for transactions (60,000,000 microseconds). The state is set
     * last, so a failure above leaves the manager unusable.
     */
    public SessionManager init(ConnectionKey connectionKey) throws Exception {
        dataSourceManager = new DataSourceManager(connectionKey);
        initBizSessionVariables =
                SessionOption.join(
                        SessionOption.withQueryTimeout(SessionProperties.minToMicros("ob.timeout.for.query.metadata")),
                        SessionOption.withTrxTimeout(SessionProperties.minToMicros("ob.timeout.for.exec.ddl")));

        // Only the business set gets the NLS formats; the system set below keeps only the two
        // timeouts.
        if (ServerMode.ORACLE.equals(connectionKey.getServerMode())) {
            initBizSessionVariables = SessionOption.join(
                    initBizSessionVariables,
                    SessionOption.withNlsDateFormat(connectionKey.getNlsDateFormat()),
                    SessionOption.withNlsTimestampFormat(connectionKey.getNlsTimestampFormat()),
                    SessionOption.withNlsTimestampTzFormat(connectionKey.getNlsTimestampTzFormat()));
        }
        initSysSessionVariables =
                SessionOption.join(
                        SessionOption.withQueryTimeout(SessionProperties.minToMicros("ob.timeout.for.query.metadata")),
                        SessionOption.withTrxTimeout(SessionProperties.minToMicros("ob.timeout.for.exec.ddl")));

        state = State.INITIAL;
        return this;
    }

    /**
     * Depends on `init` having assigned `dataSourceManager`; unlike the pool getters there is no
     * state check here.
     */
    public boolean isSupportSys() {
        return this.dataSourceManager.isSupportSys();
    }

    public ConnectionKey getConnectionKey() {
        return this.dataSourceManager.getConnectionKey();
    }

    public DruidDataSource getSystemDataSource() throws Exception {
        Preconditions.checkState(state == State.INITIAL, "SessionManager is not initialized");
        return dataSourceManager.getSystemDataSource();
    }

    public DruidDataSource getBusinessDataSource() throws Exception {
        Preconditions.checkState(state == State.INITIAL, "SessionManager is not initialized");
        return dataSourceManager.getBusinessDataSource();
    }

    public Connection getPooledBizConnection() throws Exception {
        Preconditions.checkState(state == State.INITIAL, "SessionManager is not initialized");
        DruidPooledConnection conn = dataSourceManager.getBusinessDataSource().getConnection();
        // The id belongs to the underlying physical connection, not to the pooled wrapper, which
        // is why a returned-and-reborrowed connection is recognised.
        if (readyBizConnections.contains(conn.getConnectionHolder().getConnectionId())) {
            return conn;
        }
        // If this throws, the id is not recorded, so the next borrow of the same physical
        // connection tries again.
        JdbcUtils.execute(conn, SessionOption.join(initBizSessionVariables).getStatements());
        synchronized (readyBizConnections) {
            readyBizConnections.add(conn.getConnectionHolder().getConnectionId());
        }
        return conn;
    }

    public Connection getPooledSysConnection() throws Exception {
        Preconditions.checkState(state == State.INITIAL, "SessionManager is not initialized");
        DruidPooledConnection conn = dataSourceManager.getSystemDataSource().getConnection();
        if (readySysConnections.contains(conn.getConnectionHolder().getConnectionId())) {
            return conn;
        }
        JdbcUtils.execute(conn, SessionOption.join(initSysSessionVariables).getStatements());
        synchronized (readySysConnections) {
            readySysConnections.add(conn.getConnectionHolder().getConnectionId());
        }
        return conn;
    }

    public Connection createNewConnection(boolean useDatabase, SessionOption... options) {
        return createNewConnection(useDatabase, false, options);
    }

    /**
     * Makes at most 5 attempts: after failures 1 to 4 with a retryable cause it sleeps and loops,
     * and the fifth failure, or any failure whose cause is not retryable, is wrapped in
     * `ConnectFailedException`. The URL and credentials are read again on each attempt.
     */
    public Connection createNewConnection(boolean useDatabase, boolean supportBatch, SessionOption... options) {
        int retryTimes = 0;
        while (true) {
            try {
                retryTimes++;
                String url = getConnectionKey().getJdbcUrl(useDatabase, supportBatch);
                if (JvmArgs.isDebugable) {
                    log.info("Creating new connection. JDBC URL: {}", url);
                }
                String username = getConnectionKey().getDefaultUser();
                String password = getConnectionKey().getPassword();
                Connection conn = DriverManager.getConnection(url, username, password);
                String execSql = SessionOption.join(options).getStatements();
                // With no options, or only null ones, `join` yields an empty statement string, so
                // nothing is executed.
                if (StringUtils.isNotBlank(execSql)) {
                    JdbcUtils.execute(conn, execSql);
                }
                return conn;
            } catch (Exception ex) {
                String error = ExceptionUtils.getRootCauseMessage(ex);
                // Only the root cause's message is checked, and the match is case-sensitive.
                boolean shouldRetry = (error.contains("Timeout")) || (error.contains("Connection is closed"));
                if (retryTimes < 5 && shouldRetry) {
                    // A random pause of 0 to 499 ms spreads out retries from concurrent callers.
                    TimeUtils.sleep(TimeUnit.MILLISECONDS, new Random().nextInt(500));
                    log.warn("Retry {} times to get direct connection, ignore it. Cause: {}", retryTimes, error);
                } else {
                    throw new ConnectFailedException(ex, "Get direct connection failed. Key: {}", getConnectionKey());
                }
            }
        }
    }

    public void close() {
        dataSourceManager.destroy();
        state = State.TERMINATE;
    }

    /**
     * True only when both the state flag and the data source manager report shutdown, so a failed
     * `destroy` that leaves pools alive is not reported as closed.
     */
    public boolean isClosed() {
        return this.state == State.TERMINATE && this.dataSourceManager.isDestroyed();
    }
}
