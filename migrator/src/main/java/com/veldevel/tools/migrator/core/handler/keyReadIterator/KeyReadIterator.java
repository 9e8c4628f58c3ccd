/*
 * Splits a table's primary-key space into consecutive ranges of about batchSize rows so that rows
 * can be read one batch at a time. Each getNext call turns the previous upper bound into an
 * exclusive lower bound. It then asks a subclass-built query for the key batchSize rows further
 * on. When fewer rows remain, it falls back to the largest remaining key and marks the end.
 * Subclasses supply the three database-specific SQL strings, while this class runs them and keeps
 * the cursor state (lastUpperBound, isEnd) between calls. The adapter and table metadata must be
 * set before getNext, because getBound and the SQL builders dereference them.
 */
package com.veldevel.tools.migrator.core.handler.keyReadIterator;

import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.element.CursorRange;
import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.data.BatchRows;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.core.handler.AbstractReadHandler;
import com.veldevel.tools.migrator.core.handler.DataReadHandler;
import com.veldevel.tools.migrator.core.handler.HandlerUtils;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KeyReadIterator {
    private static final Logger log = LoggerFactory.getLogger(KeyReadIterator.class);

    protected DataSourceAdapter dataSourceAdapter = null;
    protected TableMeta tableMeta = null;
    protected String tableName = "";
    /**
     * Outer key window for the whole scan; minKey and maxKey are passed into the key conditions of
     * every bound query the subclasses build.
     */
    protected PrimaryKey minKey = null;
    protected PrimaryKey maxKey = null;
    /**
     * Rows per range: the upper-bound query looks this many keys ahead of the lower bound, which
     * is 200 unless set.
     */
    protected int batchSize = 200;
    protected boolean printSqlTrace = false;
    /**
     * Optimizer hint text; only the Oracle subclass fills it, through its getPrimaryKeyName
     * override.
     */
    protected String hintPkName = "";
    protected String partitionName = "";

    /**
     * Cursor between calls: null means start from the minimum key, and any other value means the
     * next range begins just after it. getCursorKey and setCursorKey expose it so that a scan can
     * be saved and resumed.
     */
    private PrimaryKey lastUpperBound = null;
    /**
     * Set by getNext on the last range or when no rows are left; getNext itself never checks it,
     * so callers must.
     */
    private boolean isEnd = false;

    public boolean isEnd() {
        return this.isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    /**
     * Rewinds the instance so it can scan the window again; without both resets, getNext would
     * resume after the old cursor or callers would still see the old end flag.
     */
    public void reuse() {
        resetIsEnd();
        resetLastUpperBound();
    }

    public void resetIsEnd() {
        isEnd = false;
    }

    public void resetLastUpperBound() {
        lastUpperBound = null;
    }

    public PrimaryKey getCursorKey() {
        return lastUpperBound;
    }

    public void setCursorKey(PrimaryKey cursorKey) {
        lastUpperBound = cursorKey;
    }

    /**
     * Runs one bound query on a read-only connection of its own and builds a key from the first
     * getPrimaryKeyCount columns of the first row. It returns null for null or empty SQL and for a
     * query with no rows, and getNext treats that null as "no such key".
     */
    private PrimaryKey getBound(String sql) throws SQLException {
        if (null == sql || sql.length() <= 0) {
            return null;
        }

        PrimaryKey bound = null;
        try (final Connection connection = this.dataSourceAdapter.getConnectionReadOnly();
        ) {
            BatchRows batchRows = DataReadHandler.getBatchRows(connection, sql, this.dataSourceAdapter.getDataBaseType());
            if (null == batchRows || batchRows.getRowCount() == 0) {
                bound = null;
            } else {
                Row row = batchRows.getRows().get(0);
                bound = new PrimaryKey();
                for (int i = 0; i < this.tableMeta.getPrimaryKeyCount(); ++i) {
                    bound.addKeyColumn(row.getColumnList().get(i));
                }
            }
        }
        return bound;
    }

    /**
     * Returns the next lower/upper range, or null when no rows remain, with the work wrapped in
     * HandlerUtils.runWithRetry. Example with keys 1..450 and batchSize 200, assuming the
     * upper-bound query yields the 200th key: call one gets lower 1 from the min query and upper
     * 200. Call two gets lower 200 (excluded) and upper 400. Call three finds no 200th key after
     * 400, so it takes 450 from the max query and sets isEnd. A fourth call returns null.
     */
    public CursorRange getNext() throws SQLException {
        return (CursorRange) HandlerUtils.runWithRetry(new AbstractReadHandler(this.dataSourceAdapter) {
            @Override
            public Object run(Connection connection) throws SQLException {
                CursorRange cursorRange = new CursorRange();
                PrimaryKey lowerBound = null;
                PrimaryKey upperBound = null;
                if (null == lastUpperBound) {
                    if (printSqlTrace) {
                        log.info(String.format("getMinBoundSql = %s", getMinBoundSql()));
                    }

                    lowerBound = getBound(getMinBoundSql());
                } else {
                    // Marked not included, so the row at the previous upper bound, already part of
                    // the last range, is not read again.
                    lowerBound = new PrimaryKey(lastUpperBound);
                    lowerBound.setIncluded(false);
                }

                // Only the first call can get here: an empty table or key window yields no minimum
                // key.
                if (null == lowerBound) {
                    isEnd = true;
                    return null;
                }

                if (printSqlTrace) {
                    log.info(String.format("getUpperBoundSql = %s", getUpperBoundSql(lowerBound)));
                }

                // With tracing on, each SQL string is built twice, once for the log and once here.
                upperBound = getBound(getUpperBoundSql(lowerBound));
                // fewer than a full batch remains: take the largest key as the last upper bound
                if (null == upperBound) {
                    if (printSqlTrace) {
                        log.info(String.format("getMaxBoundSql = %s", getMaxBoundSql(lowerBound)));
                    }

                    upperBound = getBound(getMaxBoundSql(lowerBound));
                    isEnd = true;
                }

                // Even the max query found no key past the lower bound, so nothing is left to
                // read.
                if (null == upperBound) {
                    isEnd = true;
                    return null;
                }

                cursorRange.setLowerBound(lowerBound);
                cursorRange.setUpperBound(upperBound);
                // Advances the cursor; the next call starts just after this key.
                lastUpperBound = upperBound;
                return cursorRange;
            }
        });
    }

    /**
     * Fills hintPkName through the getPrimaryKeyName hook; a SQLException is only logged, and the
     * hint keeps its previous value.
     */
    public void setHintPkName() {
        try {
            if (this.printSqlTrace) {
                log.info("setHintPkName");
            }

            getPrimaryKeyName();
        } catch (SQLException e) {
            log.error("failed to get oracle primary name");
        }
    }

    /**
     * Default hook does nothing, so hintPkName stays empty for every subclass that does not
     * override it.
     */
    protected void getPrimaryKeyName() throws SQLException {
    }

    public String getHintPkName() {
        return hintPkName;
    }

    public void setDataSourceAdapter(DataSourceAdapter dataSourceAdapter) {
        this.dataSourceAdapter = dataSourceAdapter;
    }

    public void setTableMeta(TableMeta tableMeta) {
        this.tableMeta = tableMeta;
    }

    public void setMinKey(PrimaryKey minKey) {
        this.minKey = minKey;
    }

    public void setMaxKey(PrimaryKey maxKey) {
        this.maxKey = maxKey;
    }

    /**
     * Same effect as setCursorKey; it positions the next getNext call just after the given key.
     */
    public void setLastUpperBound(PrimaryKey primaryKey) {
        this.lastUpperBound = primaryKey;
    }

    public void setPrintSqlTrace(boolean printSqlTrace) {
        this.printSqlTrace = printSqlTrace;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Query for the first key of the window in ascending order; getNext uses it only when there is
     * no cursor yet.
     */
    public abstract String getMinBoundSql();

    /**
     * Query for the largest key after lowerBound, used as the final upper bound when less than a
     * full batch remains.
     */
    public abstract String getMaxBoundSql(PrimaryKey lowerBound);

    /**
     * Query for the key batchSize rows on from lowerBound; getNext treats a null result as the
     * sign that the end is near.
     */
    public abstract String getUpperBoundSql(PrimaryKey lowerBound);
}
