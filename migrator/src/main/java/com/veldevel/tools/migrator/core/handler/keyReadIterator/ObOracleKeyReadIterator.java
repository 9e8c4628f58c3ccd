/*
 * Builds the key-range queries for the OCEANBASE_ORACLE_MODE source with ObOracleSqlBuilder and
 * qualifies the table with the adapter's schema as owner. Unlike the MySQL-style iterators, it
 * sets no limit. The min and max queries pass offset 1, and the upper-bound query passes
 * batchSize, where those iterators pass batchSize - 1 together with a limit of 1. Unlike the
 * Oracle iterator, it sets no optimizer hint, so hintPkName is never used here.
 */
package com.veldevel.tools.migrator.core.handler.keyReadIterator;

import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.core.builder.ObOracleSqlBuilder;
import com.veldevel.tools.migrator.core.builder.OrderByMethod;
import com.veldevel.tools.migrator.sql.SqlUtils;

public class ObOracleKeyReadIterator extends KeyReadIterator {
    @Override
    public String getMinBoundSql() {
        ObOracleSqlBuilder obOracleSqlBuilder = new ObOracleSqlBuilder();
        obOracleSqlBuilder.setSelectColumns(tableMeta.getPkColumnListStr());
        // The owner is read from the adapter on every call, so the adapter must be set before any
        // of these queries is built.
        obOracleSqlBuilder.setTableOwner(this.dataSourceAdapter.getSchema());
        obOracleSqlBuilder.setTableName(tableName);
        obOracleSqlBuilder.setPartitionName(partitionName);
        // Uses the generic SqlUtils key conditions, not the Oracle-specific variants that
        // OracleKeyReadIterator uses.
        obOracleSqlBuilder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, this.minKey));
        obOracleSqlBuilder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, this.maxKey));
        obOracleSqlBuilder.setOrderByColumns(this.tableMeta.getSortedPrimaryColumnMetas());
        obOracleSqlBuilder.setOrderByMethod(OrderByMethod.ASC);
        obOracleSqlBuilder.setOffset(1);
        return obOracleSqlBuilder.getSplitSql();
    }

    @Override
    public String getMaxBoundSql(PrimaryKey lowerBound) {
        ObOracleSqlBuilder obOracleSqlBuilder = new ObOracleSqlBuilder();
        obOracleSqlBuilder.setSelectColumns(tableMeta.getPkColumnListStr());
        obOracleSqlBuilder.setTableOwner(this.dataSourceAdapter.getSchema());
        obOracleSqlBuilder.setTableName(tableName);
        obOracleSqlBuilder.setPartitionName(partitionName);
        obOracleSqlBuilder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, lowerBound));
        obOracleSqlBuilder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, this.maxKey));
        obOracleSqlBuilder.setOrderByColumns(this.tableMeta.getSortedPrimaryColumnMetas());
        obOracleSqlBuilder.setOrderByMethod(OrderByMethod.DESC);
        // Offset 1 combined with descending order selects the greatest key after the lower bound.
        obOracleSqlBuilder.setOffset(1);
        return obOracleSqlBuilder.getSplitSql();
    }

    @Override
    public String getUpperBoundSql(PrimaryKey lowerBound) {
        ObOracleSqlBuilder obOracleSqlBuilder = new ObOracleSqlBuilder();
        obOracleSqlBuilder.setSelectColumns(tableMeta.getPkColumnListStr());
        obOracleSqlBuilder.setTableOwner(this.dataSourceAdapter.getSchema());
        obOracleSqlBuilder.setTableName(tableName);
        obOracleSqlBuilder.setPartitionName(partitionName);
        obOracleSqlBuilder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, lowerBound));
        obOracleSqlBuilder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, this.maxKey));
        obOracleSqlBuilder.setOrderByColumns(this.tableMeta.getSortedPrimaryColumnMetas());
        obOracleSqlBuilder.setOrderByMethod(OrderByMethod.ASC);
        // Offset is batchSize itself, not batchSize - 1 as in the MySQL-style iterators; for 200,
        // the value 200 is passed.
        obOracleSqlBuilder.setOffset(batchSize);
        return obOracleSqlBuilder.getSplitSql();
    }
}
