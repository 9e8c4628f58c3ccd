/*
 * Owns the JDBC access for one connection key. init opens a one-off probe connection to read the
 * server's compatibility mode, version and case setting into the key, then builds a pooled
 * business data source. For pre-V4 servers, unless the key opts out, it also builds and verifies a
 * second pool for the system tenant. Every getter and createNewConnection require init to have
 * run. destroy or close releases the pools and allows init again. When SQL monitoring is switched
 * on in JavaOpts, a nested Druid filter logs executed statements and slow ones.
 */
package com.veldevel.tools.loaddump.common;

import com.alibaba.druid.filter.FilterEventAdapter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.proxy.jdbc.ResultSetProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;
import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.exception.ConnectFailedException;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.JdbcUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.loaddump.utils.TimeUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    /**
     * This flag is set only at the very end of a successful init and cleared by destroy. It gates
     * every getter and prevents a second init.
     */
    private boolean initialized = false;
    /**
     * Becomes true only after a system-tenant connection has actually been borrowed and closed.
     */
    private boolean supportSys;
    private ConnectionKey connectionKey;
    private DruidDataSource businessDataSource;
    private DruidDataSource sysDataSource;
    /**
     * The result is name/value rows. queryServerMode reads column 1 as the variable name and
     * column 2 as its value.
     */
    static final String GET_VERSION_OB_COMP_MODE_SQL = "show variables where Variable_name in ('version_comment','ob_compatibility_mode','lower_case_table_names')";

    public SessionManager init(ConnectionKey connectionKey) {
        // Calling init again without destroy throws IllegalStateException.
        Preconditions.checkState(!initialized, "A Second initiation is not allowed");
        this.connectionKey = connectionKey;
        // 区分用于业务租户业务操作/系统租户系统元信息查询的连接
        // 若兼容性模式解析失败则抛出异常
        log.info("Trying to establish JDBC connection to `{}`...", connectionKey.getDefaultUser());
        String url = connectionKey.getJdbcUrl4Biz();
        String user = connectionKey.getDefaultUser();
        String password = connectionKey.getPassword();
        // create dummy connection for init connectionKey, close it after query
        try (Connection conn = DriverManager.getConnection(url, user, password)) {
            // 根据租户信息修正用户名
            ServerMode serverMode = queryServerMode(conn);
            connectionKey.setServerMode(serverMode);
            // The login username and database are normalized for the detected mode. A blank
            // connect database becomes "".
            connectionKey.setUsername(DBUtils.extractObjectName(connectionKey.getConnectUsername(),
                    serverMode));
            connectionKey.setDatabase(
                    StringUtils.isBlank(connectionKey.getConnectDatabase()) ? "" :
                            DBUtils.extractObjectName(connectionKey.getConnectDatabase(),
                                    serverMode));
            // 初始化业务租户连接池
            businessDataSource = createBusinessDataSource();

            // The system pool is built only for a pre-V4 server mode when the key does not report
            // missing system privileges.
            if (connectionKey.getServerMode().isPreviousV4() && !connectionKey.hasNoSysPrivileges()) {
                // 初始化系统租户连接池
                log.info("Sys-tenant credential is required (add `--no-sys` if you don't have one). Now trying "
                        + "to establish JDBC connection to `{}`...", connectionKey.getSysTenantUser());
                sysDataSource = createSystemDataSource();
                // try a connection from sys data-source to verify the credential
                try(Connection sysConn = sysDataSource.getConnection()) {
                    log.info("Establish Sys-tenant JDBC connection succeed.");
                }
                supportSys = true;
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to establish connection to server, reason: "
                    + e.getMessage() + ".\n"
                    + "- Note:\n"
                    + "-\tTo connect OBServer directly, you may specify `-P/--port` as \"2881\" by default, "
                    + "while `-u/--user` should be of format: '<user>@<tenant>';\n"
                    + "-\tTo connect ODP, you may specify `-P/--port` as \"2883\" by default, "
                    + "while `-u/--user` should be of format: '<user>@<tenant>#<cluster>';\n"
                    + "-\tTo connect Cloud OceanBase, you may add cli arg: `--public-cloud`, "
                    + "while `-u/--user` should be of format: '<user>'.");
        }
        initialized = true;
        return this;
    }

    public DruidDataSource getSystemDataSource() throws Exception {
        Preconditions.checkState(initialized, "SessionManager is not initialized");
        // Returns null when no system pool was built, i.e. when isSupportSys() is false.
        return sysDataSource;
    }

    public DruidDataSource getBusinessDataSource() throws Exception {
        Preconditions.checkState(initialized, "SessionManager is not initialized");
        return businessDataSource;
    }

    public Connection getPooledBizConnection() throws Exception {
        Preconditions.checkState(initialized, "SessionManager is not initialized");
        return businessDataSource.getConnection();
    }

    public Connection getPooledSysConnection() throws Exception {
        Preconditions.checkState(initialized, "SessionManager is not initialized");
        // Only meaningful when isSupportSys() is true. Otherwise sysDataSource is null.
        return sysDataSource.getConnection();
    }

    /**
     * Opens an unpooled connection that the caller must close. It applies the same init SQL as the
     * business pool.
     */
    public Connection createNewConnection() {
        Preconditions.checkState(initialized, "SessionManager is not initialized");
        int retryTimes = 0;

        while (true) {
            try {
                retryTimes++;
                String url = getConnectionKey().getJdbcUrl4Biz();
                log.debug("Creating new connection. JDBC URL: {}", url);
                String username = getConnectionKey().getDefaultUser();
                String password = getConnectionKey().getPassword();
                Connection conn = DriverManager.getConnection(url, username, password);
                // 执行初始化SQL
                List<String> initSqlList = connectionKey.getInitSql4Biz();
                if (!initSqlList.isEmpty()) {
                    // All init statements are sent as one semicolon-joined string. For example,
                    // ["set a=1", "set b=2"] becomes "set a=1;set b=2".
                    JdbcUtils.execute(conn, String.join(";", initSqlList));
                }
                return conn;
            } catch (Exception ex) {
                String error = ExceptionUtils.getRootCauseMessage(ex);
                // Only a root-cause message containing "Timeout" or "Connection is closed" is
                // retried. Any other error throws on the first attempt.
                boolean shouldRetry = error.contains("Timeout") || error.contains("Connection is closed");

                // The counter is bumped before each attempt, so there are at most 5 attempts.
                // Attempts 1 to 4 sleep a random 0–499 ms before retrying, and a fifth failure
                // throws.
                if (retryTimes < 5 && shouldRetry) {
                    TimeUtils.sleep(TimeUnit.MILLISECONDS,
                            new Random().nextInt(500));
                    log.warn("Retry {} times to get direct connection, ignore it. Cause: {}",
                            retryTimes, error);
                } else {
                    throw new ConnectFailedException(ex,
                            "Get direct connection failed. Key: {}",
                            getConnectionKey());
                }
            }
        }
    }

    private DruidDataSource createBusinessDataSource() throws Exception {
        try {
            String url = connectionKey.getJdbcUrl4Biz();
            log.debug("JDBC url for business tenant: {}", url);
            String username = connectionKey.getDefaultUser();
            String password = connectionKey.getPassword();
            String driverClassName = connectionKey.getDriverClassName();
            DruidDataSource dataSource = createDataSource(url, username, password, driverClassName);
            // Druid runs these init SQLs on every physical connection the pool creates.
            dataSource.setConnectionInitSqls(connectionKey.getInitSql4Biz());
            dataSource.init();
            return dataSource;
        } catch (Exception e) {
            log.error("Create data source for business tenant failed. Error: ", e);
            // The exception is logged here and rethrown so that init wraps it with its connection
            // hints.
            throw e;
        }
    }

    private DruidDataSource createSystemDataSource() throws Exception {
        try {
            String url = connectionKey.getJdbcUrl4Sys();
            log.debug("JDBC url for sys tenant: {}", url);
            String username = connectionKey.getSysTenantUser();
            String password = connectionKey.getSysPassword();
            String driverClassName = connectionKey.getDriverClassName();
            DruidDataSource dataSource = createDataSource(url, username, password,driverClassName);
            dataSource.setConnectionInitSqls(connectionKey.getInitSql4Sys());
            dataSource.init();
            return dataSource;
        } catch (Exception e) {
            log.error("Create data source for sys tenant failed. Error: ", e);
            throw e;
        }
    }

    private DruidDataSource createDataSource(String url, String user, String password, String driverClassName) {
        DruidDataSource druidDataSource = new DruidDataSource();
        druidDataSource.setUrl(url);
        // The pool starts with as many connections as the configured concurrency. Without a
        // JavaOpts override, max active is twice that, e.g. concurrency 8 gives 16.
        druidDataSource.setInitialSize(connectionKey.getConcurrency());
        druidDataSource.setMinIdle(1);
        if (JavaOpts.dataSourceMaxActive != null) {
            druidDataSource.setMaxActive(JavaOpts.dataSourceMaxActive);
            log.info("Max active count in the datasource is set to {}", JavaOpts.dataSourceMaxActive);
        } else {
            druidDataSource.setMaxActive(connectionKey.getConcurrency() * 2);
        }
        druidDataSource.setUsername(user);
        druidDataSource.setPassword(password);
        // A borrower waits up to 180 s for a free connection.
        druidDataSource.setMaxWait(180 * 1000L);
        druidDataSource.setFailFast(true);  // fail-fast when unable creating connections.
        druidDataSource.setKeepAlive(true);
        druidDataSource.setAsyncInit(true);
        druidDataSource.setTestOnBorrow(true);
        druidDataSource.setTestOnReturn(false);
        druidDataSource.setTestWhileIdle(true);
        druidDataSource.setRemoveAbandoned(true);
        druidDataSource.setMaxCreateTaskCount(8);
        druidDataSource.setNotFullTimeoutRetryCount(-1);
        druidDataSource.setBreakAfterAcquireFailure(true);
        // The validation query is prefixed with the tool's SQL notes. testOnBorrow and
        // testWhileIdle below run it.
        druidDataSource.setValidationQuery(SqlNotesUtil.getLoaderDumperNotes() + "select 1 from dual");
        druidDataSource.setDriverClassName(driverClassName);
        // This unboxes the Boolean that JavaOpts always assigns in its static initializer.
        if (JavaOpts.sqlMonitorEnabled) {
            druidDataSource.getProxyFilters().add(new SqlMonitorAdapter());
        }
        // The timeouts come from the session's JDBC options. A non-numeric value makes
        // Integer.parseInt throw, and that failure surfaces through init.
        String connectTimeout = connectionKey.getSessionConfig().getJdbcOptionByKey("connectTimeout");
        String socketTimeout = connectionKey.getSessionConfig().getJdbcOptionByKey("socketTimeout");
        if (StringUtils.isNotEmpty(connectTimeout)) {
            druidDataSource.setConnectTimeout(Integer.parseInt(connectTimeout));
        }
        if (StringUtils.isNotEmpty(socketTimeout)) {
            druidDataSource.setSocketTimeout(Integer.parseInt(socketTimeout));
        }
        return druidDataSource;
    }


    /**
     * Returns MYSQL unless the server reports a non-blank ob_compatibility_mode. The version comes
     * from version_comment. Names are case sensitive only when lower_case_table_names is 0.
     */
    public ServerMode queryServerMode(Connection conn) throws Exception {
        return JdbcExecutor.query(conn,
                GET_VERSION_OB_COMP_MODE_SQL, rs -> {
                    // An empty result fails this check. beforeFirst then rewinds, so the loop
                    // below also sees the first row.
                    Preconditions.checkState(rs.first(), "Query server mode is null");
                    rs.beforeFirst();
                    ServerMode serverMode = ServerMode.MYSQL;
                    String version = null;
                    String serverModeStr = null;
                    // When lower_case_table_names is not returned, this default of 1 leaves the
                    // mode case-insensitive.
                    int caseSensitiveMode = 1;
                    while (rs.next()) {
                        if (StringUtils.equals("version_comment", rs.getString(1))) {
                            // extract version number
                            String versionComment = rs.getString(2);
                            // The version is the second space-separated token, e.g. "X 1.2.3
                            // build" gives "1.2.3". A comment without a space throws
                            // ArrayIndexOutOfBoundsException.
                            version = versionComment.split(" ")[1];
                        }
                        if (StringUtils.equals("ob_compatibility_mode", rs.getString(1))) {
                            serverModeStr = rs.getString(2);
                        }
                        if (StringUtils.equals("lower_case_table_names", rs.getString(1))) {
                            caseSensitiveMode = rs.getInt(2);
                        }
                    }
                    if (StringUtils.isNotBlank(serverModeStr)) {
                        serverMode = ServerMode.of(serverModeStr);
                    }
                    serverMode.setVersion(version);
                    serverMode.setCaseSensitive(caseSensitiveMode == 0);
                    return serverMode;
                });
    }

    /**
     * Does nothing when not initialized, so a second destroy is harmless. Afterwards isClosed() is
     * true and init may run again. Either pool may be null.
     */
    public void destroy() {
        if (!initialized) {
            return;
        }
        Optional.ofNullable(businessDataSource).ifPresent(DruidDataSource::close);
        Optional.ofNullable(sysDataSource).ifPresent(DruidDataSource::close);
        initialized = false;
    }

    public void close() {
        // Same as destroy, so repeated calls are harmless.
        destroy();
    }

    public boolean isClosed() {
        return !initialized;
    }

    public boolean isSupportSys() {
        return supportSys;
    }

    public ConnectionKey getConnectionKey() {
        return connectionKey;
    }

    /**
     * Attached as a proxy filter to each pool when SQL monitoring is on. Before hooks log the
     * statement text; after hooks compare the elapsed time with the slow-SQL threshold.
     */
    static class SqlMonitorAdapter extends FilterEventAdapter {
        static final Logger SQL_MONITOR_LOGGER = LoggerFactory.getLogger("SQLMonitorLogger");

        @Override
        protected void statementExecuteBefore(StatementProxy statement, String sql) {
            // Statements whose text is exactly the bare heartbeat query are neither logged nor
            // timed.
            if (shouldIgnore(sql)) {
                return;
            }
            super.statementExecuteBefore(statement, sql);
            SQL_MONITOR_LOGGER.info("==> Executing SQL: {}\n", sql);
        }

        /**
         * Unlike statementExecuteBefore, this and the update variant do not consult shouldIgnore.
         */
        protected void statementExecuteQueryBefore(StatementProxy statement, String sql) {
            super.statementExecuteBefore(statement, sql);
            SQL_MONITOR_LOGGER.info("==> Executing Query SQL: {}\n", sql);
        }

        protected void statementExecuteUpdateBefore(StatementProxy statement, String sql) {
            super.statementExecuteBefore(statement, sql);
            SQL_MONITOR_LOGGER.info("==> Executing Update SQL: {}\n", sql);
        }

        @Override
        protected void statementExecuteAfter(StatementProxy statement, String sql, boolean result) {
            if (shouldIgnore(sql)) {
                return;
            }
            super.statementExecuteAfter(statement, sql, result);
            // Nanoseconds are truncated to whole milliseconds, e.g. 3_499_999_999 ns gives 3499
            // ms.
            long timeCost = statement.getLastExecuteTimeNano() / 1_000_000;
            logSlowSqlIfNeeded(sql, timeCost);
        }

        @Override
        protected void statementExecuteQueryAfter(StatementProxy statement, String sql,
                                                  ResultSetProxy resultSet) {
            super.statementExecuteQueryAfter(statement, sql, resultSet);
            long timeCost = statement.getLastExecuteTimeNano() / 1_000_000;
            logSlowSqlIfNeeded(sql, timeCost);
        }

        @Override
        protected void statementExecuteUpdateAfter(StatementProxy statement, String sql,
                                                   int updateCount) {
            super.statementExecuteUpdateAfter(statement, sql, updateCount);
            long timeCost = statement.getLastExecuteTimeNano() / 1_000_000;
            logSlowSqlIfNeeded(sql, timeCost);
        }

        private boolean shouldIgnore(String sql) {
            return "select 1 from dual".equals(sql); // heart beat sql
        }

        private void logSlowSqlIfNeeded(String sql, long timeCost) {
            // The comparison is strict, so with the default threshold a statement taking exactly
            // 3000 ms is not reported.
            if (timeCost > JavaOpts.slowSqlThreshold) {
                // Each slow statement is reported twice: to this class's logger and to the
                // dedicated SQLMonitorLogger.
                log.warn("[SQL-MONITOR] Slow Query SQL detected (> {}ms): {}. Time taken: {}ms",
                        JavaOpts.slowSqlThreshold, sql, timeCost);
                SQL_MONITOR_LOGGER.warn("Slow Query SQL detected (> {}ms): {}. Time taken: {}ms\n",
                        JavaOpts.slowSqlThreshold, sql, timeCost);
            }
        }
    }
}
