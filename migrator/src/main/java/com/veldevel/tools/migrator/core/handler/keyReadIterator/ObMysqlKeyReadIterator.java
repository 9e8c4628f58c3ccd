/*
 * Builds the same three key-range queries as the MySQL iterator through ObMysqlSqlBuilder: the
 * first key of the window, the key batchSize rows past a lower bound, and the last key after a
 * lower bound. Each query selects only the primary-key columns, honours the partition name, and
 * orders by the sorted key columns. getNext runs them through getBound, which reads the first
 * row's key columns.
 */
package com.veldevel.tools.migrator.core.handler.keyReadIterator;

import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.core.builder.ObMysqlSqlBuilder;
import com.veldevel.tools.migrator.core.builder.OrderByMethod;
import com.veldevel.tools.migrator.sql.SqlUtils;

public class ObMysqlKeyReadIterator extends KeyReadIterator {
    @Override
    public String getMinBoundSql() {
        ObMysqlSqlBuilder builder = new ObMysqlSqlBuilder();

        builder.setSelectColumns(tableMeta.getPkColumnListStr());
        builder.setTableName(tableName);
        builder.setPartitionName(partitionName);
        // The min query uses the configured minKey, while the upper-bound and max queries below
        // use the moving lower bound from getNext.
        builder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, minKey));
        builder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, maxKey));
        builder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        builder.setOrderByMethod(OrderByMethod.ASC);
        builder.setLimit(1);
        return builder.getSplitSql();
    }

    @Override
    public String getMaxBoundSql(PrimaryKey lowerBound) {
        ObMysqlSqlBuilder builder = new ObMysqlSqlBuilder();
        builder.setSelectColumns(tableMeta.getPkColumnListStr());
        builder.setTableName(tableName);
        builder.setPartitionName(partitionName);
        builder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, lowerBound));
        builder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, maxKey));
        builder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        // Descending with limit 1 gives the greatest key in the window after the lower bound.
        builder.setOrderByMethod(OrderByMethod.DESC);
        builder.setLimit(1);
        return builder.getSplitSql();
    }

    @Override
    public String getUpperBoundSql(PrimaryKey lowerBound) {
        ObMysqlSqlBuilder builder = new ObMysqlSqlBuilder();
        builder.setSelectColumns(tableMeta.getPkColumnListStr());
        builder.setTableName(tableName);
        builder.setPartitionName(partitionName);
        builder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, lowerBound));
        builder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, maxKey));
        builder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        builder.setOrderByMethod(OrderByMethod.ASC);
        // With the default batchSize of 200 this is offset 199 and limit 1, the last key of a
        // 200-row range.
        builder.setOffset(this.batchSize - 1);
        builder.setLimit(1);
        return builder.getSplitSql();
    }
}
