/*
 * Stand-in for the direct-load RPC client's statement (one load task on one table): the load is
 * one transaction on the connection's JDBC session. beginAsync opens it and reads the table's
 * column count, write sends a bucket's rows as one JDBC batch of INSERT / REPLACE / INSERT IGNORE
 * (by the duplicate-key action) with one '?' per column, commitAsync commits, and close rolls back
 * what was not committed. A failing row fails its whole write. The server-side parallelism, the
 * error-row limit and the load method (full / inc / inc_replace) are accepted and not used: rows
 * go in as the statement verb says.
 */
package com.alipay.oceanbase.rpc.direct_load;

import com.alipay.oceanbase.rpc.direct_load.future.ObDirectLoadStatementFuture;
import com.alipay.oceanbase.rpc.protocol.payload.impl.ObLoadDupActionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Objects;

/**
 * Calls must come in order: beginAsync, any number of write calls, commitAsync, then close. A
 * write outside that order throws, a commit outside it returns a failed future, and a second
 * beginAsync also returns a failed future. beginAsync finds the column count with a SELECT that
 * returns no rows and builds the insert text once. A row of any other length fails its write
 * before the batch is sent. The builder's timeout is in milliseconds, but the JDBC timeout is in
 * whole seconds, rounded up: 1500 ms gives 2 s, 1 ms gives 1 s, and 0 stays 0 (no limit).
 */
public class ObDirectLoadStatement implements AutoCloseable {

    private final ObDirectLoadConnection connection;
    private final String tableName;
    private final ObLoadDupActionType dupAction;
    private final int queryTimeoutSeconds;
    private String insertSql;
    private int columnCount;
    private boolean begun;
    private boolean committed;
    private boolean closed;

    private ObDirectLoadStatement(Builder builder) {
        this.connection = builder.connection;
        this.tableName = builder.tableName;
        this.dupAction = builder.dupAction;
        this.queryTimeoutSeconds = (int) ((builder.queryTimeoutMillis + 999) / 1000);
    }

    public String getTableName() {
        return tableName;
    }

    public ObDirectLoadConnection getConnection() {
        return connection;
    }

    public synchronized ObDirectLoadStatementFuture beginAsync() {
        try {
            check(!begun, "already begun");
            Connection jdbc = connection.getJdbcConnection();
            String table = quote(connection.getDatabase()) + "." + quote(tableName);
            try (Statement stmt = jdbc.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                columnCount = rs.getMetaData().getColumnCount();
            }
            insertSql = dupAction.getVerb() + " INTO " + table + " VALUES ("
                    + String.join(",", Collections.nCopies(columnCount, "?")) + ")";
            jdbc.setAutoCommit(false);
            begun = true;
            return ObDirectLoadStatementFuture.succeeded();
        } catch (Exception e) {
            return ObDirectLoadStatementFuture.failed(failure("Begin", e));
        }
    }

    public synchronized void write(ObDirectLoadBucket bucket) throws ObDirectLoadException {
        check(begun && !committed && !closed, "not begun, or already committed or closed");
        if (bucket.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = connection.getJdbcConnection().prepareStatement(insertSql)) {
            ps.setQueryTimeout(queryTimeoutSeconds);
            for (Object[] row : bucket.getRows()) {
                check(row.length == columnCount, "a row has " + row.length + " values, the table has "
                        + columnCount + " columns");
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw failure("Write", e);
        }
    }

    public synchronized ObDirectLoadStatementFuture commitAsync() {
        try {
            check(begun && !committed && !closed, "not begun, or already committed or closed");
            connection.getJdbcConnection().commit();
            committed = true;
            return ObDirectLoadStatementFuture.succeeded();
        } catch (Exception e) {
            return ObDirectLoadStatementFuture.failed(failure("Commit", e));
        }
    }

    @Override
    public synchronized void close() throws ObDirectLoadException {
        if (closed) {
            return;
        }
        closed = true;
        if (begun && !committed) {
            try {
                connection.getJdbcConnection().rollback();
            } catch (SQLException e) {
                throw failure("Rollback", e);
            }
        }
    }

    private ObDirectLoadException failure(String phase, Exception e) {
        return e instanceof ObDirectLoadException ? (ObDirectLoadException) e
                : new ObDirectLoadException(phase + " of direct load on table " + tableName + " failed: " + e.getMessage(), e);
    }

    private void check(boolean condition, String message) throws ObDirectLoadException {
        if (!condition) {
            throw new ObDirectLoadException("Direct load on table " + tableName + ": " + message);
        }
    }

    private static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    public static class Builder {
        private final ObDirectLoadConnection connection;
        private String tableName;
        private ObLoadDupActionType dupAction = ObLoadDupActionType.STOP_ON_DUP;
        private long queryTimeoutMillis;

        Builder(ObDirectLoadConnection connection) {
            this.connection = connection;
        }

        public Builder setTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public Builder setDupAction(ObLoadDupActionType dupAction) {
            this.dupAction = dupAction;
            return this;
        }

        public Builder setParallel(int parallel) {
            return this;
        }

        public Builder setMaxErrorRowCount(long maxErrorRowCount) {
            return this;
        }

        public Builder setLoadMethod(String loadMethod) {
            return this;
        }

        /** Milliseconds; each write waits at most this long (0: no limit). */
        public Builder setQueryTimeout(long queryTimeoutMillis) {
            this.queryTimeoutMillis = queryTimeoutMillis;
            return this;
        }

        public ObDirectLoadStatement build() {
            Objects.requireNonNull(tableName, "tableName");
            Objects.requireNonNull(dupAction, "dupAction");
            return new ObDirectLoadStatement(this);
        }
    }
}
