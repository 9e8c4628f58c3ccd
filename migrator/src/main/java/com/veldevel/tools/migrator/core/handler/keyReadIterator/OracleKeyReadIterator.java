/*
 * Builds Oracle key-range queries that are qualified by schema owner, use the Oracle variants of
 * the key conditions, and carry an index hint. Each builder method first calls setHintPkName,
 * which runs getPrimaryKeyName against DBA_CONSTRAINTS, formats the found index into hintPkName,
 * and lets the builder read that field. Every bound query therefore costs one extra dictionary
 * query, or two with SQL tracing on. A lookup error empties the hint, while finding no row keeps
 * whatever hint was there before.
 */
package com.veldevel.tools.migrator.core.handler.keyReadIterator;

import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.core.builder.OracleSqlBuilder;
import com.veldevel.tools.migrator.core.builder.OrderByMethod;
import com.veldevel.tools.migrator.sql.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleKeyReadIterator extends KeyReadIterator {

    private static final Logger log = LoggerFactory.getLogger(OracleKeyReadIterator.class);

    @Override
    public String getMinBoundSql() {
        OracleSqlBuilder oracleBuilder = new OracleSqlBuilder();
        // Must come before setHint below, which reads the hintPkName that this call refreshes.
        setHintPkName();

        oracleBuilder.setSelectColumns(tableMeta.getPkColumnListStr());
        oracleBuilder.setTableOwner(this.dataSourceAdapter.getSchema());
        oracleBuilder.setTableName(tableName);
        oracleBuilder.setHint(this.hintPkName);
        oracleBuilder.setPartitionName(this.partitionName);
        oracleBuilder.addPrimaryKeyCondition(SqlUtils.getOracleMinkeyCondition(tableMeta, minKey));
        oracleBuilder.addPrimaryKeyCondition(SqlUtils.getOracleMaxKeyCondition(tableMeta, maxKey));
        oracleBuilder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        oracleBuilder.setOrderByMethod(OrderByMethod.ASC);
        // Offset 1 and no limit, matching the other Oracle-style builder rather than the
        // MySQL-style ones.
        oracleBuilder.setOffset(1);
        return oracleBuilder.getSplitSql();
    }

    @Override
    public String getMaxBoundSql(PrimaryKey lowerBound) {
        OracleSqlBuilder oracleBuilder = new OracleSqlBuilder();
        setHintPkName();

        oracleBuilder.setSelectColumns(tableMeta.getPkColumnListStr());
        oracleBuilder.setTableOwner(this.dataSourceAdapter.getSchema());
        oracleBuilder.setTableName(tableName);
        oracleBuilder.setHint(this.hintPkName);
        oracleBuilder.setPartitionName(this.partitionName);
        oracleBuilder.addPrimaryKeyCondition(SqlUtils.getOracleMinkeyCondition(tableMeta, lowerBound));
        oracleBuilder.addPrimaryKeyCondition(SqlUtils.getOracleMaxKeyCondition(tableMeta, maxKey));
        oracleBuilder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        // Descending order with offset 1 selects the greatest key after the lower bound, the final
        // upper bound.
        oracleBuilder.setOrderByMethod(OrderByMethod.DESC);
        oracleBuilder.setOffset(1);
        return oracleBuilder.getSplitSql();
    }

    @Override
    public String getUpperBoundSql(PrimaryKey lowerBound) {
        OracleSqlBuilder oracleBuilder = new OracleSqlBuilder();
        setHintPkName();

        oracleBuilder.setSelectColumns(tableMeta.getPkColumnListStr());
        oracleBuilder.setTableOwner(this.dataSourceAdapter.getSchema());
        oracleBuilder.setTableName(tableName);
        oracleBuilder.setHint(this.hintPkName);
        oracleBuilder.setPartitionName(this.partitionName);
        oracleBuilder.addPrimaryKeyCondition(SqlUtils.getOracleMinkeyCondition(tableMeta, lowerBound));
        oracleBuilder.addPrimaryKeyCondition(SqlUtils.getOracleMaxKeyCondition(tableMeta, maxKey));
        oracleBuilder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        oracleBuilder.setOrderByMethod(OrderByMethod.ASC);
        // Offset is batchSize rather than batchSize - 1; for the default 200, the value 200 is
        // passed.
        oracleBuilder.setOffset(this.batchSize);
        return oracleBuilder.getSplitSql();
    }

    /**
     * Looks up an index of the table's primary ('P') or unique ('U') constraint and stores it as a
     * hint. The query has no ORDER BY and only its first row is read, so when both kinds of
     * constraint exist, either index may be used.
     */
    @Override
    protected void getPrimaryKeyName() throws SQLException {
        final String getPrimaryKeyNameSql = "SELECT INDEX_NAME FROM  DBA_CONSTRAINTS " +
                "WHERE CONSTRAINT_TYPE IN ('P','U') AND TABLE_NAME= ? AND OWNER = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try (
                final Connection connection = this.dataSourceAdapter.getConnectionReadOnly();
        ) {
            ps = connection.prepareStatement(getPrimaryKeyNameSql);
            // Table and owner are upper-cased before binding, so they are matched against the
            // dictionary in upper case.
            ps.setString(1, this.tableName.toUpperCase());
            ps.setString(2, this.dataSourceAdapter.getSchema().toUpperCase());
            rs = ps.executeQuery();
            if (rs.next()) {
                // wrap the index name into an index range scan hint
                hintPkName = rs.getString(1);
                hintPkName = String.format("/*+ index_rs(T %s)*/", hintPkName);
            } else {
                log.info(String.format("can't find any index_name use sql:[%s], table_name:[%s]," +
                                " table_owner:[%s]", getPrimaryKeyNameSql,
                        this.tableName.toUpperCase(), this.dataSourceAdapter.getSchema().toUpperCase()));
            }
        } catch (SQLException e) {
            // Errors are absorbed here, so callers never see a SQLException from this method; the
            // hint is emptied so that the query runs without one.
            log.warn("filed get index_name cause:", e);
            log.warn("filed get index_name will set primaryket hint empty");
            hintPkName = "";
        } finally {
            // The result set and statement are closed here and the connection by
            // try-with-resources; closeQuietly tolerates the nulls left when prepare or execute
            // failed.
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
    }
}
