/*
 * Builds session and system setting statements by appending the given value to fixed SQL prefixes
 * and runs them through execute. execute reports failure by logging and returning false, except
 * for access-denied errors, which it rethrows as a RuntimeException. The remaining methods sort
 * failures into syntax, timeout, already-exists, missing-dependency, drop-of-missing-object and
 * duplicate-key kinds. They do this by case-insensitive substring matches on the error text, and
 * the drop and insert checks also require a matching statement keyword. close swallows errors with
 * a warning.
 */
package com.veldevel.tools.loaddump.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.common.JavaOpts;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC 工具类
 */
public final class JdbcUtils {
    private static final Logger log = LoggerFactory.getLogger(JdbcUtils.class);
    /**
     * The trailing space matters because the encoding name is appended directly after it.
     */
    private static final String SET_ENCODING           = "set names ";
    private static final String OPEN_AUTOCOMMIT        = "set autocommit=1";
    private static final String CLOSE_AUTOCOMMIT       = "set autocommit=0";
    private static final String SET_ALLOWED_PACKET     = "set global max_allowed_packet=";
    private static final String SET_SECURE_FILE_PRIV   = "set global secure_file_priv=";
    private static final String OPEN_FOREIGN_CHECKS    = "SET FOREIGN_KEY_CHECKS=1";
    private static final String CLOSE_FOREIGN_CHECKS   = "SET FOREIGN_KEY_CHECKS=0";
    private static final String TRX_TIMEOUT            = "set @@session.ob_trx_timeout=";
    private static final String QUERY_TIMEOUT          = "set @@session.ob_query_timeout=";
    private static final String SET_OPEN_CURSORS       = "alter system set open_cursors=";
    private static final String NET_READ_TIMEOUT       = "set session net_read_timeout=";
    private static final String NET_WRITE_TIMEOUT      = "set session net_write_timeout=";
    /**
     * The policy value is wrapped in single quotes by setProxyRoutePolicy, while the numeric and
     * path setters append their values unquoted.
     */
    private static final String PROXY_ROUTE_POLICY     = "set @proxy_route_policy= ";

    /**
     * A null argument is ignored; on failure only the class name is logged, not the exception.
     */
    public static void close(AutoCloseable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                log.warn("Close {} failed", closeable.getClass().getName());
            }
        }
    }

    public static void setTrxTimeout(Connection conn, long timeout) {
        execute(conn, TRX_TIMEOUT + timeout);
    }

    public static void setQryTimeout(Connection conn, long timeout) {
        execute(conn, QUERY_TIMEOUT + timeout);
    }

    public static void setNetReadTimeout(Connection conn, long timeout) {
        execute(conn, NET_READ_TIMEOUT + timeout);
    }

    public static void setNetWriteTimeout(Connection conn, long timeout) {
        execute(conn, NET_WRITE_TIMEOUT + timeout);
    }

    public static void setProxyRoutePolicy(Connection conn, String policy) {
        execute(conn, PROXY_ROUTE_POLICY + "'" + policy + "'");
    }

    public static void setEncoding(Connection conn, String encoding) {
        execute(conn, SET_ENCODING + encoding);
    }

    public static void setSystemOpenCursors(Connection conn, int maxOpenCursors) {
        execute(conn, SET_OPEN_CURSORS + maxOpenCursors);
    }

    public static void setMaxAllowedPacket(Connection conn, long maxAllowedPacket) {
        execute(conn, SET_ALLOWED_PACKET + maxAllowedPacket);
    }

    public static void setSecureFilePriv(Connection conn, String path) {
        execute(conn, SET_SECURE_FILE_PRIV + path);
    }

    public static void setNlsDateFormat(Connection conn, String nlsDateFormat) {
        // A blank format skips the statement entirely, so the session keeps its current format;
        // the same holds for the two setters below.
        if (StringUtils.isNotBlank(nlsDateFormat)) {
            execute(conn, "alter session set nls_date_format='" + nlsDateFormat + "'");
        }
    }

    public static void setNlsTimestampFormat(Connection conn, String nlsTimestampFormat) {
        if (StringUtils.isNotBlank(nlsTimestampFormat)) {
            execute(conn, "alter session set nls_timestamp_format='" + nlsTimestampFormat + "'");
        }
    }

    public static void setNlsTimestampTzFormat(Connection conn, String nlsTimestampTzFormat) {
        if (StringUtils.isNotBlank(nlsTimestampTzFormat)) {
            execute(conn, "alter session set nls_timestamp_tz_format='" + nlsTimestampTzFormat + "'");
        }
    }

    @Deprecated
    public static void setForeignKeyChecks(Connection conn, boolean open) {
        execute(conn, open ? OPEN_FOREIGN_CHECKS : CLOSE_FOREIGN_CHECKS);
    }

    /**
     * The driver flag and a "set autocommit" statement are both applied; a failing driver call is
     * only logged, so the statement still runs.
     */
    public static void setAutoCommit(Connection conn, boolean autoCommit) {
        Preconditions.checkArgument(conn != null, "Connection is null");
        try {
            conn.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            // Debug mode logs the full stack trace; otherwise only the root cause message is
            // logged.
            if (JavaOpts.isDebugable) {
                log.warn("setAutoCommit failed", e);
            } else {
                log.warn("setAutoCommit failed. Error: {}", ExceptionUtils.getRootCauseMessage(e));
            }
        }
        execute(conn, autoCommit ? OPEN_AUTOCOMMIT : CLOSE_AUTOCOMMIT);
    }

    /**
     * A null connection or blank SQL throws IllegalArgumentException; otherwise returns true on
     * success and false on a logged failure.
     */
    public static boolean execute(Connection conn, String sql) {
        Preconditions.checkArgument(conn != null, "Connection is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(sql), "Input sql is null");
        Stopwatch stopwatch = null;
        // The stopwatch exists only when debug logging is on, which the log call inside the try
        // checks again before using it.
        if (log.isDebugEnabled()) {
            stopwatch = Stopwatch.createStarted();
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            if (log.isDebugEnabled()) {
                log.debug("Execute success. ({}) SQL: {}", stopwatch, sql);
            }
            return true;
        } catch (Exception ex) {
            String msg = ExceptionUtils.getRootCauseMessage(ex);
            // Only a root cause message containing "Access denied", matched case-sensitively,
            // aborts the caller; every other error, including runtime ones, is downgraded to a
            // warning.
            if (msg.contains("Access denied")) {
                throw new RuntimeException("Execute failed. SQL: " + sql + "", org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(ex));
            } else {
                // The root cause is the extra argument after the two placeholders, so SLF4J logs
                // its stack trace with the warning.
                log.warn("Execute failed. SQL: {}. Error: {}", sql, msg, org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(ex));
                return false;
            }
        }
    }
    /**
     * A null message gives false, since containsIgnoreCase returns false for null input.
     */
    public static boolean isStatementSyntaxError(String error) {
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "SQL syntax")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "syntax error")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "Unknown character set");
    }

    /**
     * True for any TimeoutException or any message containing "timeout" in any case, e.g. a query
     * timeout message.
     */
    public static boolean isExecuteTimeoutError(Throwable th, String error) {
        return th instanceof TimeoutException
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "timeout");
    }

    /**
     * The SQL is only checked for being non-blank; the result depends on the message alone.
     */
    public static boolean isCreateExistsObjectError(String sql, String error) {
        Preconditions.checkArgument(StringUtils.isNotBlank(sql), "sql is null");
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "database exists")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "already exist")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "Operation CREATE USER failed")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "name conflicts with another")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "already used by an existing object");
    }

    public static boolean isCreateWithoutDependenciesError(String error) {
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "does not exist")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "doesn't exist");
    }

    public static boolean isDropSql(String sql) {
        Preconditions.checkArgument(StringUtils.isNotBlank(sql), "sql is null");
        // The raw text must be longer than five characters, then the first four characters after
        // trimming must equal "drop" ignoring case, e.g. "DROP TABLE t" is true.
        return sql.length() > 5 && StringUtils.equalsIgnoreCase("drop", sql.trim().substring(0, 4));
    }

    /**
     * The message patterns are checked only when the statement is a drop.
     */
    public static boolean isDropNonExistsObjectError(String sql, String msg) {
        return isDropSql(sql)
                && (org.apache.commons.lang3.StringUtils.containsIgnoreCase(msg, "Unknown table")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(msg, "does not exist")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(msg, "Operation DROP USER failed")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(msg, "is not VIEW"));
    }

    public static boolean isInsertSql(String sql) {
        Preconditions.checkArgument(StringUtils.isNotBlank(sql), "sql is null");
        // Same as isDropSql but with a six-character keyword, e.g. "insert into t values(1)" is
        // true.
        return sql.length() > 6 && StringUtils.equalsIgnoreCase("insert", sql.trim().substring(0, 6));
    }

    /**
     * True only for insert statements whose error mentions a duplicate entry or a unique
     * constraint.
     */
    public static boolean isInsertDuplicateKeyError(String sql, String error) {
        return isInsertSql(sql) && (org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "Duplicate entry")
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(error, "unique constraint"));
    }
}
