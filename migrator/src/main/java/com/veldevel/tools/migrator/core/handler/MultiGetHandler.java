/*
 * Reads from the target data source the rows whose keys match rows already read from the source,
 * one source batch at a time. multiGetTargetTransRows runs under HandlerUtils.runWithRetry on a
 * target connection. For each source BatchRows in turn it maps the target table's primary key
 * columns onto source column metadata, builds one prepared SELECT with batchSize key slots, and
 * hands it to getBatchRowsWithMultiget. That method is shared with MultiGetJoinHandler: it binds
 * key values from each source row, pads the last statement with NULLs, executes once per full set
 * of slots, and appends every fetched row to one BatchRows.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import org.apache.commons.dbutils.DbUtils;
import com.veldevel.tools.migrator.core.builder.AbstractSqlBuilder;
import com.veldevel.tools.migrator.core.builder.OrderByMethod;
import com.veldevel.tools.migrator.core.builder.SqlBuilderFactory;
import com.veldevel.tools.migrator.core.data.BatchRows;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.core.data.RowUtils;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.sql.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * multiGet 读取 targetDataSource
 */
public class MultiGetHandler {
    private final static Logger log = LoggerFactory.getLogger(MultiGetHandler.class);

    /**
     * 对已有TransRows 做multi get target
     */
    public static TransRows multiGetTargetTransRows(final TransRows sourceTransRows) throws SQLException {
        TransRows transRows = null;
        final TaskMeta taskMeta = sourceTransRows.getOwnerTaskMeta();
        final DataSourceAdapter targetAdapter = sourceTransRows.getOwnerTaskMeta().getJobMeta().getTargetAdapter();
        // The returned TransRows holds one target BatchRows per source BatchRows, in the same
        // order, and shares the source's TaskMeta. Its queries run on a connection taken from the
        // target adapter.
        transRows = (TransRows) HandlerUtils.runWithRetry(new AbstractReadHandler(targetAdapter) {
            @Override
            public Object run(Connection connection) throws SQLException {
                // The result is created inside run, so each call of run starts from an empty
                // TransRows instead of adding to rows left by an earlier call.
                TransRows retTransRows = new TransRows();
                retTransRows.setOwnerTaskMeta(taskMeta);
                // The check multiget batch size sets how many key slots each SELECT has, and every
                // source batch in this run uses the same value.
                int batchSize = taskMeta.getJobMeta().getCheckMultigetBatchSize();
                for (int i = 0; i < sourceTransRows.getBatchRowsCount(); i++) {
                    BatchRows sourceBatchRows = sourceTransRows.getBatchRows(i);
                    BatchRows targetBatchRows = multiGetTargetBatchRows(connection, sourceBatchRows, batchSize);
                    // Empty source batches are not logged; for them multiGetTargetBatchRows
                    // returns an empty BatchRows without preparing a statement.
                    if (sourceBatchRows.getRowCount() > 0) {
                        log.debug("{}: {} MultiGet {} Rows.[{} - {}]",
                                targetAdapter.getDataSourceInfo().getDataSourceName(),
                                sourceBatchRows.getTableMeta().getName(),
                                targetBatchRows.getRowCount(),
                                sourceBatchRows.getMinPrimaryKey().toSqlString(),
                                sourceBatchRows.getMaxPrimaryKey().toSqlString());
                    }
                    retTransRows.addBatchRows(targetBatchRows);
                }
                return retTransRows;
            }
        });
        return transRows;
    }

    /**
     * The target table is looked up by the source table's name. The key columns are the target's
     * primary key columns, resolved to source metadata, so their column indexes point into source
     * rows.
     */
    private static BatchRows multiGetTargetBatchRows(Connection connection, BatchRows srcBatchRows, int batchSize)
            throws SQLException {
        TableMeta srcRowTableMeta = srcBatchRows.getTableMeta();
        JobMeta jobMeta = srcBatchRows.getOwnerTransRows().getOwnerTaskMeta().getJobMeta();
        TableMeta phyTableMeta = jobMeta.getTargetTableMeta(srcRowTableMeta.getName());
        // 获取主键字段候选集，为目标端主键ColumnMetas
        List<ColumnMeta> multiGetKeyColumnMetas = getMultiGetKeyColumnMetas(srcRowTableMeta, phyTableMeta);
        String preparedSql = getPreparedMultiGetTargetSql(srcRowTableMeta, phyTableMeta, multiGetKeyColumnMetas,
                batchSize);
        if (jobMeta.getNeedPrintSqlTrace()) {
            log.info(String.format("multiGetTargetBatchRowsSql = %s", preparedSql));
        }
        return getBatchRowsWithMultiget(connection, preparedSql, srcBatchRows, multiGetKeyColumnMetas, batchSize);
    }

    /**
     * The SQL text depends only on table metadata and batchSize. One prepared statement therefore
     * serves every execution in getBatchRowsWithMultiget, including the NULL-padded last one, and
     * fetched rows carry the source table's column list.
     */
    private static String getPreparedMultiGetTargetSql(
            TableMeta srcRowTableMeta, TableMeta phyTableMeta,
            List<ColumnMeta> multiGetKeyColumnMetas, int batchSize) {
        AbstractSqlBuilder builder = SqlBuilderFactory.getSqlBuilder(phyTableMeta.getDataBaseType());
        // 只取源端字段
        builder.setSelectColumns(srcRowTableMeta.getColumnListStr());
        builder.setTableName(phyTableMeta.getName());
        // 按目标端主键字段查询
        builder.addPrimaryKeyCondition(SqlUtils.getMultiGetCondition(multiGetKeyColumnMetas, batchSize));
        // 按源端主键排序
        builder.setOrderByColumns(srcRowTableMeta.getSortedPrimaryColumnMetas());
        builder.setOrderByMethod(OrderByMethod.ASC);

        return builder.getReadDataSql();
    }

    // 获取主键字段候选集，为目标端主键ColumnMetas
    private static List<ColumnMeta> getMultiGetKeyColumnMetas(TableMeta srcTableMeta,
                                                              TableMeta targetTableMeta) {
        // The result follows the target's sorted primary key order but holds source ColumnMetas,
        // whose getColIdx indexes a source row. Lookup tries the exact name, then the upper-cased
        // name: a target key order_id matches a source column stored as ORDER_ID. A key found
        // under neither name aborts with UnExpectedException.
        List<ColumnMeta> multiGetKeyColumnMetas = new ArrayList<>(targetTableMeta.getSortedPrimaryColumnMetas().size());
        for (int i = 0; i < targetTableMeta.getSortedPrimaryColumnMetas().size(); i++) {
            String columnName = targetTableMeta.getSortedPrimaryColumnMetas().get(i).getName();

            // 按字段名从源端columnMetas中取columnMeta
            ColumnMeta columnMeta = srcTableMeta.getColumnMeta(columnName);
            if (columnMeta == null) {
                columnMeta = srcTableMeta.getColumnMeta(columnName.toUpperCase());
                if (columnMeta == null) {
                    throw new UnExpectedException("column meta should not be null here, columnName = " + columnName);
                }
            }
            multiGetKeyColumnMetas.add(columnMeta);
        }
        return multiGetKeyColumnMetas;
    }

    /**
     * Overload for callers without a sub-table suffix; passing null keeps one slot per source row.
     */
    public static BatchRows getBatchRowsWithMultiget(Connection connection,
                                                     String preparedSql,
                                                     BatchRows srcBatchRows,
                                                     List<ColumnMeta> multiGetKeyColumnMetas,
                                                     int batchSize) throws SQLException {
        return getBatchRowsWithMultiget(connection, preparedSql, srcBatchRows, multiGetKeyColumnMetas, batchSize, null);
    }

    /**
     * Returns the rows found for the keys of srcBatchRows and sets no table meta on them. Each
     * execution binds batchSize times the key-column count parameters, so preparedSql must be
     * built for that shape. An empty source batch returns an empty BatchRows without preparing a
     * statement.
     */
    public static BatchRows getBatchRowsWithMultiget(Connection connection,
                                                     String preparedSql,
                                                     BatchRows srcBatchRows,
                                                     List<ColumnMeta> multiGetKeyColumnMetas,
                                                     int batchSize, String additionKeyValue)
            throws SQLException {
        BatchRows batchRows = new BatchRows();
        // A non-empty additionKeyValue makes each source row fill two slots: its own key, then the
        // same key with the suffix added to the last key column.
        boolean hasAdditionKey = additionKeyValue != null && additionKeyValue.length() > 0;
        // With two slots per row, addedRowCount grows by two. An odd batchSize would let the count
        // step from batchSize-1 to batchSize+1 without ever matching the execute check.
        if (hasAdditionKey && batchSize % 2 != 0) {
            throw new DefinedException(ErrorType.SUB_TABLE_INVALID_BATCH_SIZE, "batch size should mod 2 if has sub table");
        }
        if (srcBatchRows.getRowCount() > 0) {
            PreparedStatement preparedStatement = null;
            // The slot count is rounded up to a multiple of batchSize with padding iterations, so
            // the last statement is padded rather than shortened. For example, 10 rows with
            // batchSize 4 give loopCnt 12, which is three executions of the same prepared SQL.
            long loopCnt = srcBatchRows.getRowCount();
            // With the suffix, each row counts twice. For 5 rows and batchSize 4, slotCnt is 10
            // with remainder 2, so loopCnt becomes 7. Rows 0-4 fill 10 slots, the two padding
            // iterations fill the last 2, and the statement runs three times.
            long slotCnt = hasAdditionKey ? loopCnt * 2 : loopCnt;
            if (slotCnt % batchSize != 0) {
                loopCnt = loopCnt + (batchSize - slotCnt % batchSize);
            }
            int pkColumnCnt = multiGetKeyColumnMetas.size();
            int paramIndex = 0;
            try {
                // One prepared statement is reused for every execution, and its parameters are
                // cleared between executions.
                preparedStatement = connection.prepareStatement(preparedSql);
                int addedRowCount = 0;
                for (int i = 0; i < loopCnt; i++) {
                    // Each padding iteration binds one NULL per key column and counts as one slot,
                    // even when the suffix is on.
                    if (i >= srcBatchRows.getRowCount()) {
                        // 用NULL补齐参数，使每次查询的参数个数等于batchSize
                        for (int keyIdx = 0; keyIdx < pkColumnCnt; keyIdx++) {
                            paramIndex++;
                            preparedStatement.setNull(paramIndex, Types.VARCHAR);
                        }
                        addedRowCount++;
                    } else {
                        Row row = srcBatchRows.getRow(i);
                        for (int keyIdx = 0; keyIdx < pkColumnCnt; keyIdx++) {
                            paramIndex++;
                            // Values are read by the key column's index in the source row and
                            // passed as Column objects to SqlUtils.setPsParam.
                            SqlUtils.setPsParam(preparedStatement, paramIndex,
                                    row.getColumnList().get(multiGetKeyColumnMetas.get(keyIdx).getColIdx()));
                        }
                        addedRowCount++;
                        // 加上子表的后缀，再Fetch一次
                        if (hasAdditionKey) {
                            // The suffix slot repeats every key value unchanged except the last
                            // key column. That column is bound as a string with additionKeyValue
                            // appended: key (7, "A1") with suffix "_s" binds (7, "A1_s").
                            for (int keyIdx = 0; keyIdx < pkColumnCnt; keyIdx++) {
                                if (keyIdx == pkColumnCnt - 1) {
                                    paramIndex++;
                                    preparedStatement.setString(paramIndex,
                                            row.getColumnList().get(multiGetKeyColumnMetas.get(keyIdx).getColIdx())
                                                    .getString() + additionKeyValue);
                                } else {
                                    paramIndex++;
                                    SqlUtils.setPsParam(preparedStatement, paramIndex,
                                            row.getColumnList().get(multiGetKeyColumnMetas.get(keyIdx).getColIdx()));
                                }
                            }
                            addedRowCount++;
                        }
                    }
                    // A statement runs only when all batchSize slots are bound. Because loopCnt
                    // was rounded up, the final iteration always completes a full set, so no bound
                    // keys are left unexecuted.
                    if (addedRowCount % batchSize == 0) {
                        // Rows are decoded with the source adapter's database type, looked up
                        // again for each execution.
                        DataBaseType dbType = getBatchRowsDbType(srcBatchRows);
                        addResultSetToBatchRows(preparedStatement.executeQuery(), batchRows, dbType);
                        // Resetting paramIndex and addedRowCount makes the next chunk bind from
                        // parameter 1 again.
                        paramIndex = 0;
                        addedRowCount = 0;
                        preparedStatement.clearParameters();
                    }
                }
            } catch (SQLException e) {
                // The SQLException is logged and rethrown unchanged, and the finally block closes
                // the statement quietly either way.
                log.warn("failed to get batch rows with multiget", e);
                throw e;
            } finally {
                DbUtils.closeQuietly(preparedStatement);
            }
        }
        return batchRows;
    }

    /**
     * Drains the result set into batchRows in fetch order and skips any row for which
     * RowUtils.getRow returns null. The result set is closed even if reading fails.
     */
    private static void addResultSetToBatchRows(ResultSet resultSet, BatchRows batchRows, DataBaseType dbType)
            throws SQLException {
        try {
            while (resultSet.next()) {
                Row row = RowUtils.getRow(resultSet, dbType);
                if (row != null) {
                    batchRows.addRow(row);
                }
            }
        } finally {
            resultSet.close();
        }
    }

    /**
     * The database type comes from the job's source adapter, reached through the batch's owning
     * TransRows and TaskMeta; target reads and join reads both use it.
     */
    private static DataBaseType getBatchRowsDbType(BatchRows batchRows) {
        return batchRows.getOwnerTransRows().getOwnerTaskMeta().getJobMeta().getSourceAdapter().getDataBaseType();
    }

}
