package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.loader.PrepareStatementValueSetter;

import java.util.List;

/**
 * A statement ready to run: its SQL, the number of records it carries, the argument rows and the
 * setters that bind each argument. Completed is false when some records of the batch were left
 * out (bad records).
 */
public class SqlContext {

    private final String sql;
    private final int count;
    private final List<List<Object>> batchArgs;
    private final List<PrepareStatementValueSetter> psStmtSetters;
    private final boolean completed;

    /**
     * The lists are kept as passed, not copied, so clearAll empties the caller's lists as well.
     */
    public SqlContext(String sql, int count, List<List<Object>> batchArgs,
            List<PrepareStatementValueSetter> psStmtSetters, boolean completed) {
        this.sql = sql;
        this.count = count;
        this.batchArgs = batchArgs;
        this.psStmtSetters = psStmtSetters;
        this.completed = completed;
    }

    public String getSql() {
        return sql;
    }

    public int getCount() {
        return count;
    }

    public List<List<Object>> getBatchArgs() {
        return batchArgs;
    }

    public List<PrepareStatementValueSetter> getPsStmtSetters() {
        return psStmtSetters;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Releases the argument rows and setters once the statement has run.
     */
    public void clearAll() {
        // Either list may be null, and clearAll skips it.
        if (batchArgs != null) {
            // Each row is emptied before the outer list, so rows still referenced elsewhere are
            // emptied too.
            batchArgs.forEach(List::clear);
            batchArgs.clear();
        }
        if (psStmtSetters != null) {
            psStmtSetters.clear();
        }
    }
}
