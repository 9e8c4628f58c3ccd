/*
 * Fetches the matching rows of a configured join table in the source database for a batch of
 * primary-table rows. multiGetJoinBatchRows parses JoinTableInfo's comma-separated join column
 * list into two kinds of key columns. Primary-table columns pick values from each primary row, and
 * join-table columns name the columns in the WHERE clause; an entry written left@right gives the
 * two sides different names. It builds one prepared SELECT through the SQL builder, runs it via
 * MultiGetHandler.getBatchRowsWithMultiget, then labels the result with the join table's metadata.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.configure.JoinTableInfo;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.builder.AbstractSqlBuilder;
import com.veldevel.tools.migrator.core.builder.OrderByMethod;
import com.veldevel.tools.migrator.core.builder.SqlBuilderFactory;
import com.veldevel.tools.migrator.core.data.BatchRows;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.sql.SqlUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * multiGet 读取 joinTable
 */
public class MultiGetJoinHandler {
    private final static Logger log = LoggerFactory.getLogger(MultiGetJoinHandler.class);

    /**
     * The scan row count is set to the number of primary rows sent, not the number of rows found.
     * The batch size comes from the logic table config, not the check setting used for target
     * reads, and no sub-table suffix is passed.
     */
    public static BatchRows multiGetJoinBatchRows(Connection connection,
                                                  BatchRows primaryTableBatchRows,
                                                  JoinTableInfo joinTableInfo) throws SQLException {
        BatchRows batchRows = null;
        JobMeta jobMeta = primaryTableBatchRows.getOwnerTransRows().getOwnerTaskMeta().getJobMeta();
        TableMeta primaryTableMeta = primaryTableBatchRows.getTableMeta();

        TableMeta rightTableMeta = jobMeta.getSourceTableMeta(joinTableInfo.getTableName());
        int batchSize = jobMeta.getLogicTableConfig().getMultigetBatchSize();
        List<ColumnMeta> multiGetKeyColumnMetas;
        // Without '@', the same primary-table ColumnMetas both pick the values and name the
        // condition columns, so the join column names must exist under the same names in both
        // tables.
        if (!joinTableInfo.getJoinColumn().contains("@")) {
            multiGetKeyColumnMetas = buildMultiGetColumnMetas(primaryTableMeta, joinTableInfo);
            String preparedJoinTableSql = getPreparedMultiGetJoinSql(rightTableMeta,
                    multiGetKeyColumnMetas, joinTableInfo, batchSize);
            if (jobMeta.getNeedPrintSqlTrace()) {
                log.info(String.format("preparedJoinTableSql = %s", preparedJoinTableSql));
            }
            batchRows = MultiGetHandler.getBatchRowsWithMultiget(connection, preparedJoinTableSql,
                    primaryTableBatchRows, multiGetKeyColumnMetas, batchSize);
        } else {
            // 处理left,right字段名称不一样的情况
            List<ColumnMeta> lMultiGetKeyColumnMetas = buildMultiGetColumnMetas(primaryTableMeta, joinTableInfo);
            // Here the SQL condition uses the join table's own column names, while the bound
            // values are still read from primary rows through the left list.
            List<ColumnMeta> rMultiGetKeyColumnMetas = buildRightMultiGetColumnMetas(rightTableMeta, joinTableInfo);
            String preparedJoinTableSql = getPreparedMultiGetJoinSql(rightTableMeta,
                    rMultiGetKeyColumnMetas, joinTableInfo, batchSize);
            if (jobMeta.getNeedPrintSqlTrace()) {
                log.info(String.format("preparedJoinTableSql = %s", preparedJoinTableSql));
            }
            // The two lists are matched by position, so an entry that finds no column on one side
            // would shift every later pair against each other; such a config is rejected.
            if (lMultiGetKeyColumnMetas.size() != rMultiGetKeyColumnMetas.size()) {
                throw new DefinedException(ErrorType.UNEXPECTED_ERROR,
                        "joinColumn not matched on both tables : " + joinTableInfo.getJoinColumn());
            }
            batchRows = MultiGetHandler.getBatchRowsWithMultiget(connection, preparedJoinTableSql,
                    primaryTableBatchRows, lMultiGetKeyColumnMetas, batchSize);
        }
        // An empty primary batch yields an empty BatchRows, which still gets the join table meta
        // and a scan count of zero.
        if (batchRows != null) {
            batchRows.setTableMeta(rightTableMeta);
            batchRows.setScanRowCount(primaryTableBatchRows.getRowCount());
        }

        return batchRows;
    }

    /**
     * Resolves joinColumn to primary-table ColumnMetas by case-insensitive name. In the '@' form,
     * entries keep config order and use the left name, and an entry matching no column is skipped.
     * For example, "a@x, b" yields the metas of a and b, in that order.
     */
    private static List<ColumnMeta> buildMultiGetColumnMetas(TableMeta primaryTableMeta, JoinTableInfo joinTableInfo) {
        if (joinTableInfo.getJoinColumn().length() == 0) {
            throw new DefinedException(ErrorType.UNEXPECTED_ERROR, "joinColumn length should not be 0");
        }
        String[] columnNames = joinTableInfo.getJoinColumn().split(",");
        List<ColumnMeta> multiGetColumns = new ArrayList<ColumnMeta>(columnNames.length);
        if (joinTableInfo.getJoinColumn().contains("@")) {
            // 右表中的字段名称与主表不相同，取'@'左侧的主表字段元数据
            for (String columnName : columnNames) {
                if (columnName.contains("@")) {
                    String[] columnPair = columnName.trim().split("@");
                    // "a@" splits into one part and is rejected. "@b" gives an empty left name,
                    // which matches no column and is skipped.
                    if (columnPair.length != 2) {
                        throw new DefinedException(ErrorType.UNEXPECTED_ERROR,
                                "unexpected AssociatedKey contains '@' : " + columnName);
                    }
                    for (ColumnMeta columnMeta : primaryTableMeta.getColumnMetas()) {
                        if (columnMeta.getName().equalsIgnoreCase(columnPair[0].trim())) {
                            multiGetColumns.add(columnMeta);
                            break;
                        }
                    }
                } else {
                    for (ColumnMeta columnMeta : primaryTableMeta.getColumnMetas()) {
                        if (columnMeta.getName().equalsIgnoreCase(columnName.trim())) {
                            multiGetColumns.add(columnMeta);
                            break;
                        }
                    }
                }
            }
        } else {
            // 右表中的字段名称与主表相同
            for (ColumnMeta columnMeta : primaryTableMeta.getColumnMetas()) {
                for (String columnName : columnNames) {
                    if (columnMeta.getName().equalsIgnoreCase(columnName.trim())) {
                        multiGetColumns.add(columnMeta);
                    }
                }
            }
        }
        // Reached when no configured name matches any primary column, for example when every name
        // is misspelled.
        if (multiGetColumns.size() == 0) {
            throw new DefinedException(ErrorType.UNEXPECTED_ERROR, "joinColumn size should not be 0");
        }
        return multiGetColumns;
    }

    /**
     * multiget的column在查询右表时需要关联右表的字段进行查询
     */
    private static List<ColumnMeta> buildRightMultiGetColumnMetas(TableMeta rightTableMeta, JoinTableInfo joinTableInfo) {
        // Unlike the primary side, this list keeps config order for every entry and has no
        // empty-result check. Unmatched entries are dropped, and only the caller's size comparison
        // against the left list catches them.
        if (joinTableInfo.getJoinColumn().trim().length() == 0) {
            throw new DefinedException(ErrorType.UNEXPECTED_ERROR, "joinColumn length should not be 0");
        }
        String[] columnNames = joinTableInfo.getJoinColumn().split(",");
        List<ColumnMeta> rightTableKeyColumn = new ArrayList<ColumnMeta>();
        for (String columnName : columnNames) {
            if (columnName.contains("@")) {
                String[] columnPair = columnName.trim().split("@");
                if (columnPair.length != 2) {
                    throw new DefinedException(ErrorType.UNEXPECTED_ERROR,
                            "unexpected AssociatedKey contains '@' : " + columnName);
                }
                for (ColumnMeta columnMeta : rightTableMeta.getColumnMetas()) {
                    // The right-hand name is trimmed, so a space after '@' does not stop it from
                    // matching.
                    if (columnMeta.getName().equalsIgnoreCase(columnPair[1].trim())) {
                        rightTableKeyColumn.add(columnMeta);
                        break;
                    }
                }
            } else {
                for (ColumnMeta columnMeta : rightTableMeta.getColumnMetas()) {
                    if (columnMeta.getName().equalsIgnoreCase(columnName.trim())) {
                        rightTableKeyColumn.add(columnMeta);
                        break;
                    }
                }
            }
        }
        return rightTableKeyColumn;
    }


    /**
     * Selects every join-table column, with the key condition for batchSize slots plus the join's
     * user-defined WHERE condition. Rows are ordered ascending by the join table's primary key
     * within each executed chunk, and the chunks are appended in source-row order.
     */
    private static String getPreparedMultiGetJoinSql(TableMeta joinTableMeta, List<ColumnMeta> multiGetKeyColumnMetas,
                                                     JoinTableInfo joinTableInfo, int batchSize) {
        AbstractSqlBuilder builder = SqlBuilderFactory.getSqlBuilder(joinTableMeta.getDataBaseType());
        builder.setSelectColumns(joinTableMeta.getColumnListStr());
        builder.addPrimaryKeyCondition(SqlUtils.getMultiGetCondition(multiGetKeyColumnMetas, batchSize));
        builder.addUserDefinedCondition(joinTableInfo.getWhereCond());
        builder.setTableName(joinTableMeta.getName());
        builder.setOrderByColumns(joinTableMeta.getSortedPrimaryColumnMetas());
        builder.setOrderByMethod(OrderByMethod.ASC);
        return builder.getReadDataSql();
    }

}
