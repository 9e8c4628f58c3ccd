/*
 * Deletes a task's transferred rows from the source tables by primary key. delete() runs a delete
 * handler on the source adapter under HandlerUtils.runWithRetry and walks the batches from last to
 * first. deleteBatchRows builds one multi-key DELETE with a primary-index hint, sized to the job's
 * delete batch size. It reuses that one prepared statement for every group of keys and pads the
 * final group with NULL keys so that each execution binds a full parameter set.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.data.BatchRows;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.meta.TaskMeta;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.sql.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除源端表中的数据
 *
 */
public class DataDeleteHandler {
    private static final Logger log = LoggerFactory.getLogger(DataDeleteHandler.class);


    /**
     * Returns at once when there are no rows, so no connection is requested.
     */
    public static void delete(final TransRows transRows) throws SQLException {
        if (transRows.getRowCount() == 0) {
            return;
        }
        final TaskMeta taskMeta = transRows.getOwnerTaskMeta();

        DataSourceAdapter dataSourceAdapter = taskMeta.getJobMeta().getSourceAdapter();
        HandlerUtils.runWithRetry(new AbstractDeleteHandler(dataSourceAdapter) {
            @Override
            public Object run(Connection connection) throws SQLException {
                // delete batch rows in reverse order
                for (int i = transRows.getBatchRowsCount() - 1; i >= 0; --i) {
                    // Empty batches are passed in too; deleteBatchRows only traces them and runs
                    // no SQL.
                    deleteBatchRows(connection, transRows.getBatchRows(i), taskMeta);
                    if (transRows.getBatchRows(i).getRowCount() > 0) {
                        log.debug("{}: {} Delete {} Rows.[{} - {}]",
                                this.dataSourceAdapter.getDataSourceInfo().getDataSourceName(),
                                transRows.getBatchRows(i).getTableMeta().getName(),
                                transRows.getBatchRows(i).getRowCount(),
                                transRows.getBatchRows(i).getMinPrimaryKey().toSqlString(),
                                transRows.getBatchRows(i).getMaxPrimaryKey().toSqlString());
                    }
                }
                return null;
            }
        });
    }

    private static String getDeleteSql(TableMeta phyTableMeta, int deleteBatchSize) {
        String deleteSql = String.format("DELETE /*+ index(%s primary) */ FROM `%s` WHERE ",
                phyTableMeta.getName(), phyTableMeta.getName());
        deleteSql += SqlUtils.getMultiGetCondition(phyTableMeta.getSortedPrimaryColumnMetas(), deleteBatchSize);
        return deleteSql;
    }

    private static void deleteBatchRows(Connection connection, BatchRows batchRows, TaskMeta taskMeta) throws SQLException {
        if (batchRows.getRowCount() > 0) {
            int  deleteBatchSize = taskMeta.getJobMeta().getDeleteBatchSize();
            // The physical table is looked up by the batch's table name, so key order and column
            // indexes come from the source table's metadata.
            TableMeta phyTableMeta = taskMeta.getJobMeta().getSourceTableMeta(batchRows.getTableMeta().getName());
            String deleteSql = getDeleteSql(phyTableMeta, deleteBatchSize);
            if (taskMeta.getJobMeta().getNeedPrintSqlTrace()) {
                log.info("getBatchDeleteSql = " + deleteSql);
            }
            List<ColumnMeta> multiGetColumnMetas = phyTableMeta.getSortedPrimaryColumnMetas();
            PreparedStatement preparedStatement = null;
            try {
                preparedStatement = connection.prepareStatement(deleteSql);
                List<Row> rows = batchRows.getRows();
                // JDBC parameters are 1-based, so paramIndex is incremented before each bind and
                // reset to 0 after every executed group.
                int paramIndex = 0;

                int pkColumnCount = phyTableMeta.getSortedPrimaryColumnMetas().size();
                // pad to a whole number of batches; padding and dirty rows bind NULL keys
                int loopCnt = rows.size();
                // With 7 rows and a batch size of 3, loopCnt becomes 7 + (3 - 1) = 9. The last
                // group then binds row 7 plus two all-NULL keys, while 6 rows need no padding.
                if (loopCnt % deleteBatchSize != 0) {
                    loopCnt += deleteBatchSize - loopCnt % deleteBatchSize;
                }
                for (int i = 0; i < loopCnt; ++i) {
                    if (i >= rows.size()) {
                        for (int keyIdx = 0; keyIdx < pkColumnCount; ++keyIdx) {
                            ++paramIndex;
                            preparedStatement.setNull(paramIndex, Types.VARCHAR);
                        }
                    } else {
                        Row row = batchRows.getRow(i);
                        // A dirty row still fills its slot with NULLs, keeping the parameter count
                        // right without using the row's values.
                        if (row.isDirtyRow()) {
                            for (int keyIdx = 0; keyIdx < pkColumnCount; ++keyIdx) {
                                ++paramIndex;
                                preparedStatement.setNull(paramIndex, Types.VARCHAR);
                            }
                        } else {
                            for (int keyIdx = 0; keyIdx < pkColumnCount; ++keyIdx) {
                                ++paramIndex;
                                // Key values are read at each column's colIdx in the same sorted
                                // primary-key order used to build the condition.
                                SqlUtils.setPsParam(preparedStatement, paramIndex,
                                        row.getColumnList().get(multiGetColumnMetas.get(keyIdx).getColIdx()));
                            }
                        }
                    }
                    // Runs after every deleteBatchSize-th key group (i = 2, 5, 8 for size 3).
                    // Because loopCnt is a multiple of the size, the last group is always
                    // executed.
                    if (i % deleteBatchSize == deleteBatchSize - 1) {
                        preparedStatement.executeUpdate();
                        preparedStatement.clearParameters();
                        paramIndex = 0;
                    }
                }
            } catch (SQLException e) {
                // The failure is logged with the task and rethrown so that the retry wrapper in
                // delete() receives it.
                log.warn("failed to delete batch rows, taskMeta = " + taskMeta, e);
                throw e;
            } finally {
                DbUtils.closeQuietly(preparedStatement);
            }
        } else {
            if (taskMeta.getJobMeta().getNeedPrintSqlTrace()) {
                log.info(String.format("table[%s] getRowCount() = 0", batchRows.getTableMeta().getName()));
            }
        }
    }

}
