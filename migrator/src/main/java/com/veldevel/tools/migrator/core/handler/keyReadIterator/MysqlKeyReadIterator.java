/*
 * Builds the three MySQL key-range queries that KeyReadIterator.getNext runs. Each query selects
 * only the primary-key columns of the table or partition, is bounded by key conditions from
 * SqlUtils, and is ordered by the sorted key columns. The min query takes the first key of the job
 * window in ascending order. The upper-bound query skips ahead from the lower bound. The max query
 * takes the last key in descending order when fewer than a batch remain.
 */
package com.veldevel.tools.migrator.core.handler.keyReadIterator;

import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.core.builder.MysqlSqlBuilder;
import com.veldevel.tools.migrator.core.builder.OrderByMethod;
import com.veldevel.tools.migrator.sql.SqlUtils;

public class MysqlKeyReadIterator extends KeyReadIterator {

    @Override
    public String getMinBoundSql() {
        MysqlSqlBuilder builder = new MysqlSqlBuilder();

        builder.setSelectColumns(tableMeta.getPkColumnListStr());
        builder.setTableName(tableName);
        builder.setPartitionName(partitionName);
        // The job's minKey..maxKey window is added here; the other two queries replace the lower
        // end with the current lower bound.
        builder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, minKey));
        builder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, maxKey));
        builder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        builder.setOrderByMethod(OrderByMethod.ASC);
        builder.setLimit(1);
        return builder.getSplitSql();
    }

    @Override
    public String getMaxBoundSql(PrimaryKey lowerBound) {
        MysqlSqlBuilder builder = new MysqlSqlBuilder();
        builder.setSelectColumns(tableMeta.getPkColumnListStr());
        builder.setTableName(tableName);
        builder.setPartitionName(partitionName);
        builder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, lowerBound));
        builder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, maxKey));
        builder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        // Descending order with one row yields the largest remaining key, which closes the final
        // short range.
        builder.setOrderByMethod(OrderByMethod.DESC);
        builder.setLimit(1);
        return builder.getSplitSql();
    }

    @Override
    public String getUpperBoundSql(PrimaryKey lowerBound) {
        MysqlSqlBuilder builder = new MysqlSqlBuilder();
        builder.setSelectColumns(tableMeta.getPkColumnListStr());
        builder.setTableName(tableName);
        builder.setPartitionName(partitionName);
        builder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, lowerBound));
        builder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, maxKey));
        builder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        builder.setOrderByMethod(OrderByMethod.ASC);
        // Offset batchSize - 1 with limit 1: for 200, the query skips 199 keys, so the key
        // returned closes a range of 200 rows counted from the lower bound.
        builder.setOffset(this.batchSize - 1);
        builder.setLimit(1);
        return builder.getSplitSql();
    }
}
