/*
 * Writes migrated rows into the target database over JDBC. write retries the whole TransRows and
 * passes each BatchRows to writeBatchRows. That method splits the batch by target partition and,
 * based on the job's MigrationInsertAction, writes each group with either a plain batched INSERT
 * or an upsert. The SQL builders take the column list and placeholders from the batch's table
 * meta, and the table name from the job's target table meta. Both writers run the statement in
 * chunks of the job's writer batch size and fall back to row-by-row execution on the
 * version-not-supported code.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.enums.MigrationInsertAction;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import org.apache.commons.dbutils.DbUtils;
import com.veldevel.tools.migrator.core.data.BatchRows;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.sql.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWriterHandler {

    private static final Logger log = LoggerFactory.getLogger(DataWriterHandler.class);
    /**
     * SQL error code that marks a duplicate key. It makes the plain writer switch its group to an
     * upsert or, under INSERT_IGNORE, to row-by-row inserts that skip and count the clashing rows.
     */
    private static final int DUPLICATE_ENTRY_CODE = 1062;
    /**
     * SQL error code on which both writers stop batched execution and resend the group's rows one
     * statement at a time.
     */
    private static final int VERSION_NOT_SUPPORT = 1235;

    /**
     * Only static methods are used, so no instances are made.
     */
    private DataWriterHandler() {
    }

    public static void write(TransRows rows) throws SQLException {
        // With no rows at all, nothing is written and the retry loop never starts.
        if (rows.getRowCount() == 0) {
            return;
        }
        DataSourceAdapter targetDs = rows.getOwnerTaskMeta().getJobMeta().getTargetAdapter();
        // Each attempt rewrites every batch, so a retry after a partial failure sends again the
        // batches that already went through. How those repeats land depends on the insert action
        // handled in writeBatchRows. The default retry makes up to ten attempts, with sleeps
        // starting at 1000 ms and doubling to a 10000 ms cap.
        HandlerUtils.runWithRetry(() -> {
            // Batches are written from the last index down to 0.
            for (int i = rows.getBatchRowsCount() - 1; i >= 0; i--) {
                writeBatchRows(targetDs, rows.getBatchRows(i));
            }
            return null;
        });
    }

    /**
     * Chooses REPLACE when every column of the target table is a primary-key column, and INSERT
     * ... ON DUPLICATE KEY UPDATE otherwise. The key check reads the target table meta, looked up
     * by the batch table's name.
     */
    private static String getWritUpdateModeSql(BatchRows batchRows, TaskMeta taskMeta) throws SQLException {
        String writeSql;
        TableMeta phyTableMeta =
                taskMeta.getJobMeta().getTargetTableMeta(batchRows.getTableMeta().getName());
        if (isFullPKTable(phyTableMeta)) {
            writeSql = getWriteSqlReplaceMode(batchRows, taskMeta);
        } else {
            writeSql = getWriteSqlDuplicateUpdateMode(batchRows, taskMeta);
        }
        return writeSql;
    }

    /**
     * Returns true when every column is a primary-key column and stops at the first non-key
     * column. A table with no columns yields true.
     */
    private static Boolean isFullPKTable(TableMeta tableMeta) {
        boolean isFullPkTable = true;
        for (ColumnMeta columnMeta : tableMeta.getColumnMetas()) {
            if (!columnMeta.isPk()) {
                isFullPkTable = false;
                break;
            }
        }
        return isFullPkTable;
    }

    /**
     * The column list and placeholder count come from the batch's table meta. REPLACE removes a
     * row whose key clashes and then inserts the new one.
     */
    private static String getWriteSqlReplaceMode(BatchRows batchRows, TaskMeta taskMeta) {
        String writeSqlTmpl = "REPLACE INTO `%s` (%s) VALUES %s";
        TableMeta tableMeta = batchRows.getTableMeta();
        String columnList =
                SqlUtils.getColumnListString(tableMeta);
        String columnRefList = SqlUtils.getColumnRefList(tableMeta.getColumnMetas().size());

        // The table name comes from looking the target table up by the batch's table name, like
        // the other builders.
        return String.format(writeSqlTmpl, taskMeta.getJobMeta().getTargetTableMeta(tableMeta.getName()).getName(),
            columnList, columnRefList);
    }

    /**
     * The column list and placeholders come from the batch's source table meta, while the table
     * name and update list come from the target meta. The database type of the batch's table picks
     * the Oracle-style update list for ORACLE and OCEANBASE_ORACLE_MODE.
     */
    private static String getWriteSqlDuplicateUpdateMode(BatchRows batchRows, TaskMeta taskMeta) {
        String writeSqlTmpl = "INSERT INTO `%s` (%s) VALUES %s ON DUPLICATE KEY UPDATE %s";
        TableMeta batchRowsTableMeta = batchRows.getTableMeta();
        TableMeta phyTableMeta =
                taskMeta.getJobMeta().getTargetTableMeta(batchRowsTableMeta.getName());
        String columnList =
                SqlUtils.getColumnListString(batchRowsTableMeta);
        String columnRefList = SqlUtils.getColumnRefList(batchRowsTableMeta.getColumnMetas().size());
        String updateList;
        if (batchRowsTableMeta.getDataBaseType() == DataBaseType.ORACLE
            || batchRowsTableMeta.getDataBaseType() == DataBaseType.OCEANBASE_ORACLE_MODE) {
            updateList = SqlUtils.getOracleUpdateListString(phyTableMeta);
        } else {
            updateList = SqlUtils.getUpdateListString(phyTableMeta);
        }
        return String.format(writeSqlTmpl, phyTableMeta.getName(), columnList, columnRefList, updateList);
    }

    /**
     * Plain INSERT with no conflict clause, so a clashing key makes the statement fail with
     * DUPLICATE_ENTRY_CODE instead of replacing the row.
     */
    private static String getWriteSqlNormalMode(BatchRows batchRows, TaskMeta taskMeta) {
        String writeSqlTmpl = "INSERT INTO `%s` (%s) VALUES %s";
        TableMeta batchRowsTableMeta = batchRows.getTableMeta();
        TableMeta phyTableMeta =
                taskMeta.getJobMeta().getTargetTableMeta(batchRowsTableMeta.getName());
        String columnList =
                SqlUtils.getColumnListString(batchRowsTableMeta);
        String columnRefList = SqlUtils.getColumnRefList(batchRowsTableMeta.getColumnMetas().size());
        return String.format(writeSqlTmpl, phyTableMeta.getName(), columnList, columnRefList);
    }

    private static void writeBatchRows(DataSourceAdapter dataSourceAdapter,
                                       BatchRows batchRows) throws SQLException {
        JobMeta jobMeta = batchRows.getOwnerTransRows().getOwnerTaskMeta().getJobMeta();
        TableMeta phyTableMeta =
                jobMeta.getTargetTableMeta(batchRows.getTableMeta().getName());
        // Each partition group is written on its own; an exception from one group ends the loop,
        // so later groups are not attempted.
        Map<Long, BatchRows> batchRowsMap =
            HandlerUtils.groupBatchRowByPartition(batchRows, phyTableMeta.getName(),
                    jobMeta.getTargetAdapter());

        MigrationInsertAction insertAction = batchRows.getOwnerTransRows().getOwnerTaskMeta().getJobMeta()
                .getLogicTableConfig().getMigrationInsertAction();
        for (BatchRows groupedBatchRows : batchRowsMap.values()) {
            // INSERT_DUPLICATE_UPDATE goes straight to the upsert; every other action tries the
            // plain insert first.
            if (insertAction == MigrationInsertAction.INSERT_DUPLICATE_UPDATE) {
                writeBatchRowsByDuplicateUpdate(dataSourceAdapter, groupedBatchRows,
                                batchRows.getOwnerTransRows().getOwnerTaskMeta());
            } else {
                try {
                    writeBatchRows(dataSourceAdapter, groupedBatchRows,
                                    batchRows.getOwnerTransRows().getOwnerTaskMeta(),
                                    insertAction);
                } catch (SQLException e) {
                    // A duplicate only reaches here under an action other than INSERT_IGNORE,
                    // because the inner writer swallows duplicates for INSERT_IGNORE. The whole
                    // group is then rewritten as an upsert, overwriting the clashing rows.
                    if (e.getErrorCode() == DUPLICATE_ENTRY_CODE) {
                        writeBatchRowsByDuplicateUpdate(dataSourceAdapter, groupedBatchRows,
                                        batchRows.getOwnerTransRows().getOwnerTaskMeta());
                    } else {
                        throw e;
                    }
                }
            }
        }
    }

    private static void writeBatchRows(DataSourceAdapter dataSourceAdapter,
                    BatchRows batchRows, TaskMeta taskMeta, MigrationInsertAction insertAction) throws SQLException {

        // The SQL is built and traced before the empty-rows return below.
        String writeSql = getWriteSqlNormalMode(batchRows, taskMeta);

        if (taskMeta.getJobMeta().getNeedPrintSqlTrace()){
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
        if (rows.isEmpty()) {
            return;
        }
        try {
            // The connection is requested with the SQL and the first row; all rows here come from
            // one partition group.
            connection = dataSourceAdapter.getConnectionForWrite(writeSql, rows.get(0));
            preparedStatement = connection.prepareStatement(writeSql);
            for (int i = 0; i < rows.size(); i++) {
                SqlUtils.setPreparedStatement(preparedStatement, rows.get(i));
                preparedStatement.addBatch();
                // Executes every writeBatchSize rows and at the last row. For example, 5 rows with
                // size 2 execute after rows 2, 4 and 5. The size must be positive, since a zero
                // modulo throws ArithmeticException.
                if ((i + 1) % writeBatchSize == 0 || i == rows.size() - 1) {
                    preparedStatement.executeBatch();
                    preparedStatement.clearBatch();
                }
            }
        } catch (SQLException e) {
            // Chunks executed before the failure have already been sent; the fallback below
            // resends every row from the first.
            if (e.getErrorCode() == VERSION_NOT_SUPPORT) {
                log.info("failed to batch insert, retry with single insert", e);
                needSingleInsert = true;
                if (preparedStatement != null) {
                    preparedStatement.clearBatch();
                }
            } else if (e.getErrorCode() == DUPLICATE_ENTRY_CODE && insertAction == MigrationInsertAction.INSERT_IGNORE) {
                needSingleInsert = true;
                if (preparedStatement != null) {
                    preparedStatement.clearBatch();
                }
            } else {
                throw e;
            }
        } finally {
            // Both are closed on every outcome, including a rethrow; the fallback opens a fresh
            // connection.
            DbUtils.closeQuietly(preparedStatement);
            DbUtils.closeQuietly(connection);
        }
        if (needSingleInsert) {
            try {
                // The no-argument overload is used here, without the SQL and row passed on the
                // batched path.
                connection = dataSourceAdapter.getConnectionForWrite();
                preparedStatement = connection.prepareStatement(writeSql);
                int singleInsertTotal = rows.size();
                int singleInsertDuplicate = 0;
                for (Row row: rows) {
                    SqlUtils.setPreparedStatement(preparedStatement, row);
                    try {
                        preparedStatement.execute();
                    } catch (SQLException e) {
                        // Under INSERT_IGNORE, a duplicate is skipped and counted both in the
                        // job's unmatched row count and in the summary below. Any other error, or
                        // a duplicate under another action, propagates and ends this group.
                        if (e.getErrorCode() == DUPLICATE_ENTRY_CODE && insertAction == MigrationInsertAction.INSERT_IGNORE) {
                            if (taskMeta.getJobMeta().getNeedPrintSqlTrace()) {
                                log.info(String.format("Duplicate Key Found Table[%s], PrimKey[%s]", batchRows.getTableMeta().getName(),
                                    row.getPrimaryKey()));
                            }
                            taskMeta.getJobMeta().getJobStat().addUnMatchedRowCount(1L);
                            singleInsertDuplicate++;
                        } else {
                            throw e;
                        }
                    }
                }
                // For example, 10 rows with 3 skipped log "Try SingleInsert 10 lines, Duplicate
                // Key[3]".
                log.info(String.format("Try SingleInsert %d lines, Duplicate Key[%d]", singleInsertTotal, singleInsertDuplicate));
            } finally {
                DbUtils.closeQuietly(preparedStatement);
                DbUtils.closeQuietly(connection);
            }
        }
    }

    /**
     * Upsert writer with the same chunking as the plain writer, but only VERSION_NOT_SUPPORT
     * triggers the row-by-row path; other errors propagate. rows.get(0) is read with no empty
     * check, so rows must be non-empty.
     */
    private static void writeBatchRowsByDuplicateUpdate(DataSourceAdapter dataSourceAdapter,
                                   BatchRows batchRows, TaskMeta taskMeta) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        int writeBatchSize = taskMeta.getJobMeta().getWriterBatchSize();
        boolean needSingleInsert = false;
        List<Row> rows = batchRows.getRows();
        String writeSql = getWritUpdateModeSql(batchRows, taskMeta);
        if (taskMeta.getJobMeta().getNeedPrintSqlTrace()) {
            log.info("getBatchWriteSqlByUpdate = " + writeSql);
        }
        try {
            connection = dataSourceAdapter.getConnectionForWrite(writeSql, rows.get(0));
            preparedStatement = connection.prepareStatement(writeSql);
            for (int i = 0; i < rows.size(); i++) {
                SqlUtils.setPreparedStatement(preparedStatement, rows.get(i));
                preparedStatement.addBatch();
                if ((i + 1) % writeBatchSize == 0 || i == rows.size() - 1) {
                    preparedStatement.executeBatch();
                    preparedStatement.clearBatch();
                }
            }
        } catch (SQLException e) {
            if (e.getErrorCode() == VERSION_NOT_SUPPORT) {
                log.info("failed to batch insert, retry with single insert", e);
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
        if (needSingleInsert) {
            try {
                connection = dataSourceAdapter.getConnectionForWrite();
                preparedStatement = connection.prepareStatement(writeSql);
                // Row-by-row execution has no per-row handling; the first failure propagates.
                for (Row row: rows) {
                    SqlUtils.setPreparedStatement(preparedStatement, row);
                    preparedStatement.execute();
                }
            } finally {
                DbUtils.closeQuietly(preparedStatement);
                DbUtils.closeQuietly(connection);
            }
        }
    }

}
