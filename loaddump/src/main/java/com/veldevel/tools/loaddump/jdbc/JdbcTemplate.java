/*
 * Implements the operations by borrowing a pooled connection from the session manager for each
 * call, passing it to JdbcExecutor and closing it when the call ends. Plain methods use the
 * business connection. FromSysTable methods first check that system access is supported, then put
 * the session's tenant in front of the bind arguments and use the system connection. Any failure,
 * including one thrown by a handler, is logged with the SQL text and rethrown wrapped in a new
 * SQLException.
 */
package com.veldevel.tools.loaddump.jdbc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.tools.loaddump.common.SessionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcTemplate implements JdbcOperation {
    private static final Logger log = LoggerFactory.getLogger(JdbcTemplate.class);

    /**
     * Supplies both kinds of pooled connection and the tenant bound in system-table queries, and
     * is shared by every call on this template.
     */
    private final SessionManager sessionManager;

    public JdbcTemplate(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void execute(String sql) throws SQLException {
        // The try-with-resources block calls close on the borrowed connection even when the
        // statement fails.
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            JdbcExecutor.execute(conn, sql);
        } catch (Exception ex) {
            log.error("SQL: " + sql, ex);
            throw new SQLException(ex);
        }
    }

    /**
     * Convenience overload that binds no arguments.
     */
    public <T> T query(String sql, ResultHandler<T> handler) throws SQLException {
        return query(sql, null, handler);
    }

    @Override
    public <T> T query(String sql, Object[] args, ResultHandler<T> handler) throws SQLException {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            return JdbcExecutor.query(conn, sql, args, handler);
        } catch (Exception ex) {
            log.error("SQL: " + sql, ex);
            throw new SQLException(ex);
        }
    }

    @Override
    public <T> T queryFromSysTable(String sql, Object[] args, ResultHandler<T> handler) throws SQLException {
        // Without system access this returns null instead of throwing, so callers must check for
        // null.
        if (!sessionManager.isSupportSys()) {
            log.error("Query object from system table failed as without xxx@sys");
            return null;
        }
        // the tenant name is bound as the first parameter, followed by the caller's args
        List<Object> argList = Lists.newArrayList(sessionManager.getConnectionKey().getTenant());
        if (args != null) {
            // For example, args {"T1"} with tenant "t" gives the bind list ["t", "T1"]. The SQL's
            // first placeholder must therefore take the tenant, with the caller's placeholders
            // after it.
            argList.addAll(Arrays.stream(args).collect(Collectors.toList()));
        }
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            return JdbcExecutor.query(conn, sql, argList.toArray(), handler);
        } catch (Exception ex) {
            log.error("SQL: " + sql, ex);
            throw new SQLException(ex);
        }
    }

    @Override
    public <T> List<T> queryList(String sql, Object[] args, ResultsHandler<T> handler) throws SQLException {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            return JdbcExecutor.queryList(conn, sql, args, handler);
        } catch (Exception ex) {
            log.error("SQL: " + sql, ex);
            throw new SQLException(ex);
        }
    }

    @Override
    public <T> List<T> queryListFromSysTable(String sql, Object[] args, ResultsHandler<T> handler)
            throws SQLException {
        if (!sessionManager.isSupportSys()) {
            log.error("Query object list from system table failed as without xxx@sys");
            // Returns an empty list rather than null when system access is unsupported, unlike
            // queryFromSysTable.
            return Lists.newArrayList();
        }
        // the tenant name is bound as the first parameter, followed by the caller's args
        List<Object> argList = Lists.newArrayList(sessionManager.getConnectionKey().getTenant());
        if (args != null) {
            argList.addAll(Arrays.stream(args).collect(Collectors.toList()));
        }
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            return JdbcExecutor.queryList(conn, sql, argList.toArray(), handler);
        } catch (Exception ex) {
            log.error("SQL: " + sql, ex);
            throw new SQLException(ex);
        }
    }

    /**
     * Convenience overload that binds no arguments.
     */
    public <K, V> Map<K, V> queryMap(String sql, ResultMapHandler<K, V> handler) throws SQLException {
        return queryMap(sql, null, handler);
    }

    @Override
    public <K, V> Map<K, V> queryMap(String sql, Object[] args, ResultMapHandler<K, V> handler) throws SQLException {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            return JdbcExecutor.queryMap(conn, sql, args, handler);
        } catch (Exception ex) {
            log.error("SQL: " + sql, ex);
            throw new SQLException(ex);
        }
    }

    @Override
    public <K, V> Map<K, V> queryMapFromSysTable(String sql, Object[] args, ResultMapHandler<K, V> handler)
            throws SQLException {
        if (!sessionManager.isSupportSys()) {
            log.error("Query object map from system table failed as without xxx@sys");
            // Returns an empty insertion-ordered map when system access is unsupported.
            return Maps.newLinkedHashMap();
        }
        // the tenant name is bound as the first parameter, followed by the caller's args
        List<Object> argList = Lists.newArrayList(sessionManager.getConnectionKey().getTenant());
        if (args != null) {
            argList.addAll(Arrays.stream(args).collect(Collectors.toList()));
        }
        try (Connection conn = sessionManager.getPooledSysConnection()) {
            return JdbcExecutor.queryMap(conn, sql, argList.toArray(), handler);
        } catch (Exception ex) {
            log.error("SQL: " + sql, ex);
            throw new SQLException(ex);
        }
    }

    /**
     * Returns the same session manager this template borrows its connections from.
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
