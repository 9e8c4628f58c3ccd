/*
 * Runs one SQL statement on a connection the caller supplies and passes the open result set to a
 * handler, so the caller chooses whether one value, a list or a map comes back. Each query method
 * prepares the statement, binds the arguments by position, runs it, and lets the handler read the
 * rows before the result set and statement close. The connection itself is left open for the
 * caller to manage.
 */
package com.veldevel.tools.loaddump.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public final class JdbcExecutor {
    /**
     * Private constructor, so the class is used only through its static helpers.
     */
    private JdbcExecutor() {

    }

    /**
     * Uses a plain Statement, so the SQL is sent as written with no parameter binding, and any
     * result it produces is discarded.
     */
    public static void execute(Connection conn, String sql) throws SQLException {
        try (Statement pstmt = conn.createStatement()) {
            pstmt.execute(sql);
        }
    }

    public static <T> T query(Connection conn, String sql, ResultHandler<T> handler) throws SQLException {
        return query(conn, sql, null, handler);
    }

    public static <T> T query(Connection conn, String sql, Object[] args, ResultHandler<T> handler)
            throws SQLException {
        // The scroll-insensitive, read-only cursor lets the handler move backward and forward over
        // the rows. The list and map variants use the default forward-only cursor instead.
        try (PreparedStatement pstmt = conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    // JDBC numbers parameters from 1, so args[0] fills the first placeholder. A
                    // null args array binds nothing.
                    pstmt.setObject(i + 1, args[i]);
                }
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                // The handler must finish reading before it returns, because the result set closes
                // when this block exits.
                return handler.extract(rs);
            }
        }
    }

    public static <T> List<T> queryList(Connection conn, String sql, ResultsHandler<T> handler) throws SQLException {
        return JdbcExecutor.queryList(conn, sql, null, handler);
    }

    public static <T> List<T> queryList(Connection conn, String sql, Object[] args, ResultsHandler<T> handler)
            throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    pstmt.setObject(i + 1, args[i]);
                }
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                return handler.extract(rs);
            }
        }
    }

    public static <K, V> Map<K, V> queryMap(Connection conn, String sql, ResultMapHandler<K, V> handler)
            throws SQLException {
        return JdbcExecutor.queryMap(conn, sql, null, handler);
    }

    public static <K, V> Map<K, V> queryMap(Connection conn, String sql, Object[] args, ResultMapHandler<K, V> handler)
            throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    pstmt.setObject(i + 1, args[i]);
                }
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                return handler.extract(rs);
            }
        }
    }
}
