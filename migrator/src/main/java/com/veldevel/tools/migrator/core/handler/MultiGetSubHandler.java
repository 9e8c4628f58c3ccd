/*
 * Fetches the sub-table rows that belong to a batch of primary-table rows by running a prepared
 * multi-get query against the sub table. The associated key in SubTableInfo picks the join
 * columns: an empty key means the primary key, plain names mean same-named columns, and
 * "primary@sub" pairs map a primary column to a differently named sub column. The column lists
 * built here go both to the SQL builder and to MultiGetHandler, which reads key values from the
 * primary rows and runs the query.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.configure.SubTableInfo;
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

public class MultiGetSubHandler {
    private static final Logger log = LoggerFactory.getLogger(MultiGetSubHandler.class);

    /**
     * Both branches pass the same batchSize to the SQL builder and to MultiGetHandler.
     */
    public static BatchRows multiGetSubBatchRows(Connection con, BatchRows primaryTableBatchRows,
                                                 SubTableInfo subTableInfo) throws SQLException {

        BatchRows batchRows = null;
        JobMeta jobMeta = primaryTableBatchRows.getOwnerTransRows().getOwnerTaskMeta().getJobMeta();
        TableMeta primaryTableMeta = primaryTableBatchRows.getTableMeta();
        TableMeta subTableMeta = jobMeta.getSourceTableMeta(subTableInfo.getTableName());
        int batchSize = jobMeta.getLogicTableConfig().getMultigetBatchSize();

        // Without '@', the primary-side column metas serve as the query's condition columns and as
        // the source of key values. The configured addition key value is passed along here; the
        // mapped branch below does not pass it.
        if (!subTableInfo.getAssociatedKey().contains("@")) {
            // get the columns of primary table
            List<ColumnMeta> multiGetKeyColumnMetas = buildMultiGetColumnMetas(primaryTableMeta, subTableInfo);
            // build SQL
            String preparedSubTableSql = getPreparedMultiGetSubSql(subTableMeta, multiGetKeyColumnMetas, subTableInfo,
                    batchSize);
            if (jobMeta.getNeedPrintSqlTrace()) {
                log.info(String.format("getPreparedMultiGetSubSql = [%s]", preparedSubTableSql));
            }
            // multi get
            batchRows = MultiGetHandler.getBatchRowsWithMultiget(con, preparedSubTableSql,
                    primaryTableBatchRows, multiGetKeyColumnMetas, batchSize, subTableInfo.getAdditionKeyValue());
        } else {
            // With '@' mappings, key values are read from the primary columns while the condition
            // uses the sub columns, paired by position. For example, "id@order_id, type" gives
            // primary [id, type] and sub [order_id, type].
            List<ColumnMeta> multiGetKeyColumnMetas = buildMultiGetColumnMetas(primaryTableMeta, subTableInfo);
            List<ColumnMeta> multiGetKeySubColumnMetas = buildMultiGetSubColumnMetas(subTableMeta, subTableInfo);
            // A name that matches no column on one side is dropped from that side's list, so
            // unequal sizes reveal an unmatched name.
            if (multiGetKeyColumnMetas.size() != multiGetKeySubColumnMetas.size()) {
                throw new DefinedException(ErrorType.UNEXPECTED_ERROR,
                        "AssociatedKey not matched on both tables : " + subTableInfo.getAssociatedKey());
            }

            // build SQL
            String preparedSubTableSql = getPreparedMultiGetSubSql(subTableMeta, multiGetKeySubColumnMetas, subTableInfo,
                    batchSize);
            if (jobMeta.getNeedPrintSqlTrace()) {
                log.info(String.format("getPreparedMultiGetSubSql = [%s]", preparedSubTableSql));
            }
            // multi get
            batchRows = MultiGetHandler.getBatchRowsWithMultiget(con, preparedSubTableSql,
                    primaryTableBatchRows, multiGetKeyColumnMetas, batchSize);
        }
        // A null result from MultiGetHandler is returned as is; otherwise it is relabelled with
        // the sub table's metadata.
        if (batchRows != null) {
            batchRows.setTableMeta(subTableMeta);
            // The scan count records how many primary rows were scanned, not how many sub rows
            // came back.
            batchRows.setScanRowCount(primaryTableBatchRows.getRowCount());
        }
        return batchRows;
    }

    /**
     * Resolves the primary-side key columns, matching names case-insensitively after trimming
     * spaces.
     */
    private static List<ColumnMeta> buildMultiGetColumnMetas(TableMeta primaryTableMeta, SubTableInfo subTableInfo) {
        // An empty key falls back to the sorted primary key and skips the emptiness check below.
        if (subTableInfo.getAssociatedKey().length() == 0) {
            // 如果获取不到 AssociatedKey, 使用源表主键
            return primaryTableMeta.getSortedPrimaryColumnMetas();
        } else {
            String[] columnNames = subTableInfo.getAssociatedKey().split(",");
            List<ColumnMeta> multiGetColumns = new ArrayList<>(columnNames.length);
            // Entries keep the order of the key list here, and a name listed twice is added twice.
            if (subTableInfo.getAssociatedKey().contains("@")) {
                // 存在@，启用multiget 字段映射功能
                for (String columnName : columnNames) {
                    if (columnName.contains("@")) {
                        String[] columnPair = columnName.trim().split("@");
                        // Splitting "a@b" gives two parts, while "a@b@c" gives three and "a@"
                        // gives one, so those two are rejected.
                        if (columnPair.length != 2) {
                            throw new DefinedException(ErrorType.UNEXPECTED_ERROR,
                                    "unexpected AssociatedKey contains '@' : " + columnName);
                        } else {
                            // A name that matches no primary column is skipped here; the caller
                            // then rejects the lists, as they differ in length.
                            for (ColumnMeta columnMeta : primaryTableMeta.getColumnMetas()) {
                                if (columnMeta.getName().equalsIgnoreCase(columnPair[0].trim())) {
                                    multiGetColumns.add(columnMeta);
                                    break;
                                }
                            }
                        }
                    } else {
                        // An entry without '@' in a mapped key names the same column on both
                        // tables.
                        for (ColumnMeta columnMeta : primaryTableMeta.getColumnMetas()) {
                            if (columnMeta.getName().equalsIgnoreCase(columnName.trim())) {
                                multiGetColumns.add(columnMeta);
                                break;
                            }
                        }
                    }
                }
            } else {
                // 不存在‘@’， 以字段名称进行匹配
                for (ColumnMeta columnMeta : primaryTableMeta.getColumnMetas()) {
                    for (String columnName : columnNames) {
                        if (columnMeta.getName().equalsIgnoreCase(columnName.trim())) {
                            multiGetColumns.add(columnMeta);
                            break;
                        }
                    }
                }
            }
            // Unmatched names are skipped silently, so this fails only when none of them match.
            if (multiGetColumns.size() <= 0) {
                throw new DefinedException(ErrorType.UNEXPECTED_ERROR, "multi get column should not be 0");
            }
            return multiGetColumns;
        }
    }

    /**
     * Resolves the sub-table side of a mapped key from the right part of each "primary@sub" pair,
     * or from the name itself for entries without '@'. Unmatched names are skipped with no
     * emptiness check, which leaves the caller's size comparison to catch gaps.
     */
    private static List<ColumnMeta> buildMultiGetSubColumnMetas(TableMeta subTableMeta, SubTableInfo subTableInfo) {
        String[] columnNames = subTableInfo.getAssociatedKey().split(",");
        List<ColumnMeta> multiGetTargetColumn = new ArrayList<>();
        for (String columnName : columnNames) {
            if (columnName.contains("@")) {
                String[] columnPair = columnName.trim().split("@");
                if (columnPair.length != 2) {
                    throw new DefinedException(ErrorType.UNEXPECTED_ERROR,
                            "unexpected AssociatedKey contains '@' : " + columnName);
                } else {
                    for (ColumnMeta columnMeta : subTableMeta.getColumnMetas()) {
                        // The right side is trimmed, so "a@ b" matches column b.
                        if (columnMeta.getName().equalsIgnoreCase(columnPair[1].trim())) {
                            multiGetTargetColumn.add(columnMeta);
                            break;
                        }
                    }
                }
            } else {
                for (ColumnMeta columnMeta : subTableMeta.getColumnMetas()) {
                    if (columnMeta.getName().equalsIgnoreCase(columnName.trim())) {
                        multiGetTargetColumn.add(columnMeta);
                        break;
                    }
                }
            }
        }
        return multiGetTargetColumn;
    }

    /**
     * Builds the sub-table read SQL. It selects all sub columns under the multi-get key condition
     * plus the optional user condition, orders them ascending by the sub table's sorted primary
     * key, and qualifies the table with its schema. The builder type follows the sub table's
     * database type.
     */
    private static String getPreparedMultiGetSubSql(TableMeta subTableMeta,
                                                    List<ColumnMeta> multiGetKeyColumnMetas, SubTableInfo subTableInfo,
                                                    int batchSize) {
        AbstractSqlBuilder builder = SqlBuilderFactory.getSqlBuilder(subTableMeta.getDataBaseType());
        builder.setSelectColumns(subTableMeta.getColumnListStr());
        builder.setTableName(subTableMeta.getName());
        // The key condition is generated from the given key columns and the same batchSize that
        // MultiGetHandler later receives.
        builder.addPrimaryKeyCondition(SqlUtils.getMultiGetCondition(multiGetKeyColumnMetas, batchSize));
        builder.addUserDefinedCondition(subTableInfo.getAdditionCond());
        builder.setOrderByColumns(subTableMeta.getSortedPrimaryColumnMetas());
        builder.setOrderByMethod(OrderByMethod.ASC);
        builder.setTableOwner(subTableMeta.getSchema());
        return builder.getReadDataSql();
    }
}
