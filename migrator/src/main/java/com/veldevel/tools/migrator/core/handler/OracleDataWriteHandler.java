/*
 * Writes the rows of a transfer unit into the target database, one partition group at a time.
 * write hands each batch of a TransRows to the private writeBatchRows, which splits the batch by
 * target partition through HandlerUtils and then picks a path from the job's insert action.
 * INSERT_DUPLICATE_UPDATE builds an Oracle-style MERGE ... FROM DUAL statement that is run once
 * per row. Any other action uses a plain parameterized INSERT. Both paths send rows in
 * executeBatch chunks of the job's writer batch size. Under INSERT_IGNORE, a batch failure with
 * the duplicate error code falls back to inserting rows one at a time and counting duplicates as
 * unmatched.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.enums.MigrationInsertAction;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import org.apache.commons.dbutils.DbUtils;
import com.veldevel.tools.migrator.core.data.BatchRows;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.meta.TaskMeta;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.sql.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDataWriteHandler {

    private static final Logger log = LoggerFactory.getLogger(OracleDataWriteHandler.class);
    /**
     * Compared with SQLException.getErrorCode in both the batch catch and the single-row fallback,
     * to tell a duplicate-key failure from other errors.
     */
    private static final int DUPLICATE_ENTRY_CODE = 1;

    public OracleDataWriteHandler() {
    }

    /**
     * Does nothing for an empty TransRows; otherwise the target adapter comes from the owning
     * task's job meta, so all batches share one target.
     */
    public void write(TransRows rows) throws SQLException {
        if (rows.getRowCount() == 0) {
            return;
        }
        DataSourceAdapter targetDs = rows.getOwnerTaskMeta().getJobMeta().getTargetAdapter();
        HandlerUtils.runWithRetry(() -> {
            // Batches are written from the highest index down to zero, all inside the one lambda
            // handed to HandlerUtils.runWithRetry; the lambda returns null because it yields no
            // value.
            for (int i = rows.getBatchRowsCount() - 1; i >= 0; i--) {
                writeBatchRows(targetDs, rows.getBatchRows(i));
            }
            return null;
        });
    }

    /**
     * Groups the batch by partition of the physical target table, whose name is resolved from the
     * batch's table name, and writes each group separately; the insert action is read once for all
     * groups.
     */
    private void writeBatchRows(DataSourceAdapter dataSourceAdapter, BatchRows batchRows) throws SQLException {
        Map<Long, BatchRows> batchRowsMap = HandlerUtils.groupBatchRowByPartition(batchRows,
            batchRows.getOwnerTransRows().getOwnerTaskMeta().getJobMeta()
                .getTargetTableMeta(batchRows.getTableMeta().getName()).getName(), dataSourceAdapter);
        MigrationInsertAction insertAction = batchRows
            .getOwnerTransRows().getOwnerTaskMeta().getJobMeta().getLogicTableConfig().getMigrationInsertAction();
        for (BatchRows groupedBatchRows : batchRowsMap.values()) {
            if (insertAction == MigrationInsertAction.INSERT_DUPLICATE_UPDATE) {
                writeBatchRowsByDuplicateUpdate(dataSourceAdapter, groupedBatchRows,
                    batchRows.getOwnerTransRows().getOwnerTaskMeta());
            } else {
                try {
                    writeBatchRows(dataSourceAdapter, groupedBatchRows,
                        batchRows.getOwnerTransRows().getOwnerTaskMeta(), insertAction);
                } catch (SQLException e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Takes the table name from the target metadata but the column list and placeholder list from
     * the batch's own table metadata, so each row must bind its values in that column order.
     */
    private void writeBatchRows(DataSourceAdapter dataSourceAdapter, BatchRows batchRows,
                                TaskMeta taskMeta, MigrationInsertAction insertAction) throws SQLException {
        String writeSql = "INSERT INTO %s (%s) VALUES %s";
        TableMeta phyTableMeta = taskMeta.getJobMeta().getTargetTableMeta(batchRows.getTableMeta().getName());
        String columnList = SqlUtils.getOracleColumnListStr(batchRows.getTableMeta().getColumnMetas());
        String columnRefList = SqlUtils.getColumnRefList(batchRows.getTableMeta().getColumnMetas().size());
        writeSql = String.format(writeSql,
                phyTableMeta.getName(),
                columnList, columnRefList);

        if (taskMeta.getJobMeta().getNeedPrintSqlTrace()) {
            log.info("getBatchWriteSql = " + writeSql);
        }
        if (batchRows.getRowCount() > 0) {
            log.debug("{}: {} Write {} Rows.", dataSourceAdapter.getDataSourceInfo().getDataSourceName(),
                batchRows.getTableMeta().getName(), batchRows.getRowCount());
        }

        PreparedStatement preparedStatement = null;
        Connection connection = null;
        int writeBatchSize = taskMeta.getJobMeta().getWriterBatchSize();
        boolean needSingleInsert = false;
        List<Row> rows = batchRows.getRows();
        // Empty groups return here, after the SQL trace is logged but before any connection is
        // opened.
        if (rows.isEmpty()) {
            return;
        }
        try {
            // Only this first attempt passes the SQL and first row to getConnectionForWrite; the
            // single-row fallback below uses the no-argument overload.
            connection = dataSourceAdapter.getConnectionForWrite(writeSql, rows.get(0));
            preparedStatement = connection.prepareStatement(writeSql);
            for (int i = 0; i < rows.size(); i++) {
                SqlUtils.setPreparedStatement(preparedStatement, rows.get(i));
                preparedStatement.addBatch();
                // Flushes every writeBatchSize rows and at the last row: with 5 rows and a size of
                // 2, batches run after rows 2, 4 and 5, giving sizes 2, 2 and 1. A size of zero
                // would make the modulo throw ArithmeticException.
                if ((i + 1) % writeBatchSize == 0 || i == rows.size() - 1) {
                    preparedStatement.executeBatch();
                    preparedStatement.clearBatch();
                }
            }
        } catch (SQLException e) {
            // Only a duplicate-code error under INSERT_IGNORE is swallowed, and it switches to
            // single-row mode; any other failure, or a duplicate under another action, propagates
            // after the finally block closes the statement and connection.
            if (e.getErrorCode() == DUPLICATE_ENTRY_CODE
                && insertAction == MigrationInsertAction.INSERT_IGNORE) {
                needSingleInsert = true;
                if (preparedStatement != null) {
                    preparedStatement.clearBatch();
                }
            } else {
                throw e;
            }
        } finally {
            DbUtils.closeQuietly(preparedStatement);
            DbUtils.closeQuietly(connection);
        }
        // The fallback sends every row of the group again, including rows whose sub-batches had
        // already executed, each with its own execute call on a fresh connection and statement.
        if (needSingleInsert) {
            try {
                connection = dataSourceAdapter.getConnectionForWrite();
                preparedStatement = connection.prepareStatement(writeSql);
                int singleInsertTotal = rows.size();
                int singleInsertDuplicate = 0;
                for (Row row : rows) {
                    SqlUtils.setPreparedStatement(preparedStatement, row);
                    try {
                        preparedStatement.execute();
                    } catch (SQLException e) {
                        // A duplicate-code failure on one row is skipped: it adds one to the job's
                        // unmatched-row count and to the local tally, and the loop goes on, while
                        // any other error code aborts the remaining rows.
                        if (e.getErrorCode() == DUPLICATE_ENTRY_CODE) {
                            if (taskMeta.getJobMeta().getNeedPrintSqlTrace()) {
                                log.info(String.format("Duplicate Key Found Table[%s], PrimKey[%s]",
                                    batchRows.getTableMeta().getName(), row.getPrimaryKey()));
                            }
                            taskMeta.getJobMeta().getJobStat().addUnMatchedRowCount(1);
                            singleInsertDuplicate += 1;
                        } else {
                            throw e;
                        }
                    }
                }
                // Logged at info level whatever the trace flag; for example, one collision among
                // three rows gives "Try SingleInsert 3 lines, Duplicate Key[1]".
                log.info(String.format("Try SingleInsert %d lines, Duplicate Key[%d]", singleInsertTotal,
                    singleInsertDuplicate));
            } finally {
                DbUtils.closeQuietly(preparedStatement);
                DbUtils.closeQuietly(connection);
            }
        }
    }

    private static void writeBatchRowsByDuplicateUpdate(DataSourceAdapter dataSourceAdapter, BatchRows batchRows,
                                                        TaskMeta taskMeta) throws SQLException {
        // Merge mode also batches rows by writeBatchSize. The SQL is built from the target table
        // metadata of this group's table and does not depend on its rows.
        int writeBatchSize = taskMeta.getJobMeta().getWriterBatchSize();
        List<Row> rows = batchRows.getRows();
        String writeSql = getWritUpdateModeSql(taskMeta, batchRows.getTableMeta().getName());
        // Merge mode has no duplicate fallback: any SQLException from a batch propagates, and
        // try-with-resources closes the statement and connection. With no rows, a connection is
        // still opened but nothing executes.
        try (Connection conn = dataSourceAdapter.getConnectionForWrite();
            PreparedStatement ps = conn.prepareStatement(writeSql)) {
            for (int i = 0; i < rows.size(); i++) {
                SqlUtils.setPreparedStatement(ps, rows.get(i));
                ps.addBatch();
                if ((i + 1) % writeBatchSize == 0 || i == rows.size() - 1) {
                    ps.executeBatch();
                    ps.clearBatch();
                }
            }
        }
    }

    /**
     * Builds one MERGE statement from the target table's metadata, so placeholders follow the
     * target column order. For columns ID, NAME with shard key ID and ID marked as primary key,
     * the result is MERGE INTO T t USING (SELECT ? AS ID,? AS NAME FROM DUAL ) s ON ( t.ID = s.ID)
     * WHEN MATCHED THEN UPDATE SET  t.NAME = s.NAME WHEN NOT MATCHED THEN INSERT (ID,NAME) VALUES
     * (s.ID,s.NAME).
     */
    private static String getWritUpdateModeSql(TaskMeta taskMeta, String tableName) throws SQLException {
        TableMeta phyTableMeta = taskMeta.getJobMeta().getTargetTableMeta(tableName);
        StringBuilder sb = new StringBuilder();
        sb.append("MERGE INTO ").append(phyTableMeta.getName()).append(" t ").append("USING (SELECT ");
        // the condition table
        for (int i = 0; i < phyTableMeta.getColumnMetas().size(); i++) {
            sb.append("? AS ").append(phyTableMeta.getColumnMetas().get(i).getName());
            if (i < phyTableMeta.getColumnMetas().size() - 1) {
                sb.append(",");
            }
        }
        sb.append(" FROM DUAL ) s ON (");

        // the condition
        for (int i = 0; i < phyTableMeta.getShardKeyColumns().size(); i++) {
            sb.append(" t.").append(phyTableMeta.getShardKeyColumns().get(i).getName());
            sb.append(" = s.").append(phyTableMeta.getShardKeyColumns().get(i).getName());
            if (i < phyTableMeta.getShardKeyColumns().size() - 1) {
                sb.append(" AND ");
            }
        }
        sb.append(")");
        // Shard key columns are left out of the SET list because they are the match condition; if
        // every column is a shard key column the WHEN MATCHED clause is left out.
        String updateSet = phyTableMeta.getColumnMetas().stream().filter(col -> !col.isPk())
            .map(col -> String.format(" t.%s = s.%s", col.getName(), col.getName()))
            .collect(Collectors.joining(","));
        if (!updateSet.isEmpty()) {
            sb.append(" WHEN MATCHED THEN UPDATE SET ").append(updateSet);
        }
        sb.append(" WHEN NOT MATCHED THEN INSERT (");
        // the insert column
        for (int i = 0; i < phyTableMeta.getColumnMetas().size(); i++) {
            sb.append(phyTableMeta.getColumnMetas().get(i).getName());
            if (i < phyTableMeta.getColumnMetas().size() - 1) {
                sb.append(",");
            }
        }
        sb.append(") ").append("VALUES (");
        // the insert value column
        for (int i = 0; i < phyTableMeta.getColumnMetas().size(); i++) {
            sb.append("s.").append(phyTableMeta.getColumnMetas().get(i).getName());
            if (i < phyTableMeta.getColumnMetas().size() - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
