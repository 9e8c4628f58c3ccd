/*
 * Reads one primary-key range of the source table, plus its sub-table and join-table rows, into a
 * TransRows for migration. scan hands the work to HandlerUtils.runWithRetry as an
 * AbstractReadHandler whose run receives a Connection. Inside run, getReadSql builds the range
 * query and getBatchRows executes it. The main batch then decides which sub-table or join-table
 * lookups follow, depending on how many of each the JobMeta configures. getReadSql adds the job's
 * rules and dialect-specific key bounds, and orders the query by primary key ascending.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.configure.JoinTableInfo;
import com.veldevel.tools.migrator.common.configure.SubTableInfo;
import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.common.meta.TableMeta;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataReadHandler {
    private static final Logger log = LoggerFactory.getLogger(DataReadHandler.class);

    public static TransRows scan(final TaskMeta taskMeta, final String tableName, DataSourceAdapter dataSourceAdapter, final PrimaryKey lowerBound, final PrimaryKey upperBound, final int scanRowCount,String hint) throws SQLException {
        // Both bounds are required because getReadSql turns each one into a key condition, so a
        // null bound is rejected before any connection is used.
        if (lowerBound == null || upperBound == null) {
            throw new UnExpectedException("invalid bound" + lowerBound + upperBound);
        }

        final TableMeta tableMeta = taskMeta.getJobMeta().getPrimaryTableMeta();
        TransRows transRows = null;
        // A fresh TransRows is created inside run, so rows from an earlier call of run never carry
        // over into the returned result.
        transRows = (TransRows)HandlerUtils.runWithRetry(new AbstractReadHandler(dataSourceAdapter) {
            @Override
            public Object run(Connection connection) throws SQLException {
                TransRows retTransRows = new TransRows();
                retTransRows.setOwnerTaskMeta(taskMeta);
                DataBaseType dbType = dataSourceAdapter.getDataBaseType();
                String readDataSql = getReadSql(tableMeta,tableName, taskMeta.getJobMeta(), taskMeta, lowerBound, upperBound,hint);
                BatchRows mainBatchRows = getBatchRows(connection, readDataSql, dbType);
                mainBatchRows.setTableMeta(tableMeta);
                mainBatchRows.setScanRowCount(scanRowCount);

                // Chosen by counts. With no join tables, the main rows are emitted along with one
                // batch per sub-table, and an empty sub-table list adds nothing. With exactly one
                // join and one sub-table, the join path below runs. With one join and no
                // sub-tables, only the main rows are emitted. Any other mix, such as two joins,
                // throws NOT_SUPPORT.
                if (taskMeta.getJobMeta().getJoinTables().size() == 0) {
                    retTransRows.addBatchRows(mainBatchRows);
                    // 在没有关联表,但是有子表的情况下，获取子表
                    for (SubTableInfo subTableInfo : taskMeta.getJobMeta().getSubTables()) {
                        BatchRows subBatchRow = MultiGetSubHandler.multiGetSubBatchRows(connection, mainBatchRows, subTableInfo);
                        retTransRows.addBatchRows(subBatchRow);
                    }
                } else if (taskMeta.getJobMeta().getSubTables().size() == 1
                        && taskMeta.getJobMeta().getJoinTables().size() == 1) {
                    // Here the main and join rows are registered with addReadRows instead of
                    // addBatchRows. The sub-table rows are then looked up from the join batch
                    // rather than from the main batch.
                    retTransRows.addReadRows(mainBatchRows);

                    BatchRows joinBatchRow = MultiGetJoinHandler.multiGetJoinBatchRows(connection, mainBatchRows,
                            taskMeta.getJobMeta().getJoinTables().get(0));
                    retTransRows.addReadRows(joinBatchRow);

                    SubTableInfo subTableInfo = taskMeta.getJobMeta().getSubTables().get(0);
                    BatchRows subBatchRow = MultiGetSubHandler.multiGetSubBatchRows(connection, joinBatchRow, subTableInfo);
                    retTransRows.addBatchRows(subBatchRow);
                } else if (taskMeta.getJobMeta().getSubTables().size() == 0
                        && taskMeta.getJobMeta().getJoinTables().size() == 1) {
                    // No lookup is needed in this branch because getReadSql has already filtered
                    // the main rows with an EXISTS clause on the join table.
                    retTransRows.addBatchRows(mainBatchRows);
                } else {
                    throw new DefinedException(ErrorType.NOT_SUPPORT,
                            "Join Table Only support one subTable one join,current subTable has" +
                                    taskMeta.getJobMeta().getSubTables().size() + "joinTable has "
                                    + taskMeta.getJobMeta().getJoinTables().size());
                }


                // Min and max keys are only read when rows exist, so an empty range produces no
                // log line.
                if (retTransRows.getRowCount() > 0) {
                    log.debug("{}: {} ScanRead {} Rows. [{} - {}]",
                            new Object[]{dataSourceAdapter.getDataSourceInfo().getDataSourceName(),
                                    tableName, retTransRows.getRowCount(), retTransRows.getMinPrimaryKey().toSqlString(),
                                    retTransRows.getMaxPrimaryKey().toSqlString()});
                }
                return retTransRows;
            }

        });
        return transRows;
    }

    /**
     * Builds the range query in this order: migrate rule, partition, date expression, the optional
     * EXISTS join filter, the lower and upper key bounds, then ascending order over the sorted
     * primary-key columns.
     */
    public static String getReadSql(TableMeta tableMeta,String tableName,JobMeta jobMeta, TaskMeta taskMeta, PrimaryKey lowerBound, PrimaryKey upperBound,String hint) {
        AbstractSqlBuilder builder = SqlBuilderFactory.getSqlBuilder(jobMeta);
                builder.setSelectColumns(tableMeta.getColumnListStr());
        // 注意是真实表名
        builder.setTableName(tableName);
        // 源表的owner
        builder.setTableOwner(jobMeta.getSourceTableOwner());
        builder.addUserDefinedCondition(jobMeta.getMigrateRule());
        // 设置读取的partition名称
        builder.setPartitionName(taskMeta.getPartitionName());
        builder.addUserDefinedCondition(jobMeta.getDateConditionExpr());
        // This is the same one-join, no-sub-table case in which scan emits only the main rows, so
        // the join relation is enforced here in SQL.
        if (taskMeta.getJobMeta().getSubTables().size() == 0 && taskMeta.getJobMeta().getJoinTables().size() == 1) {
            JoinTableInfo joinTableInfo = taskMeta.getJobMeta().getJoinTables().get(0);

            String primaryJoinColumn;
            String conditionJoinColumn;

            // A joinColumn of the form "a@b" compares column a of the main table with column b of
            // the join table. For example, "user_id@id" yields j_a.id=t.user_id. Without '@', the
            // same column name is used on both sides.
            if(!joinTableInfo.getJoinColumn().contains("@")){
                primaryJoinColumn = joinTableInfo.getJoinColumn();
                conditionJoinColumn= primaryJoinColumn;
            }else{
                primaryJoinColumn = joinTableInfo.getJoinColumn().split("@")[0];
                conditionJoinColumn= joinTableInfo.getJoinColumn().split("@")[1];
            }
            String joinTableName;
            String existsLimit;
            // Oracle and OceanBase Oracle mode leave the table name bare and add no limit. Other
            // types quote the name in backticks and append " limit 1" to the EXISTS subquery.
            if (tableMeta.getDataBaseType() == DataBaseType.ORACLE || tableMeta.getDataBaseType() == DataBaseType.OCEANBASE_ORACLE_MODE) {
                joinTableName = joinTableInfo.getTableName();
                existsLimit = "";
            }else{
                joinTableName = String.format("`%s`",joinTableInfo.getTableName());
                existsLimit = " limit 1";
            }
            String joinRule;
            if (joinTableInfo.getWhereCond() == null || joinTableInfo.getWhereCond().equals("")) {
                // For example, join table orders with column id on a non-Oracle type yields:
                // EXISTS (select 1 from `orders` j_a where j_a.id=t.id limit 1). The whereCond
                // variant inserts " and <cond>" before the limit.
                joinRule = "EXISTS (" + "select 1 from " + joinTableName + " j_a where " + "j_a." + conditionJoinColumn + "=t." + primaryJoinColumn + existsLimit + ")";
            } else {
                joinRule = "EXISTS (" + "select 1 from " + joinTableName + " j_a where " + "j_a." + conditionJoinColumn + "=t." + primaryJoinColumn + " and " + joinTableInfo.getWhereCond() + existsLimit + ")";
            }
            builder.addUserDefinedCondition(joinRule);
        }

        // Only ORACLE receives the hint and the Oracle-specific key conditions.
        // OCEANBASE_ORACLE_MODE sets the reader batch size but uses the same generic key
        // conditions as the other types.
        if (tableMeta.getDataBaseType().equals(DataBaseType.ORACLE)) {
            builder.setBatchSize(jobMeta.getLogicTableConfig().getReaderBatchSize());
            builder.setHint(hint);
            builder.addMinPrimaryKeyCondition(SqlUtils.getOracleMinkeyCondition(tableMeta, lowerBound));
            builder.addMaxPrimaryKeyCondition(SqlUtils.getOracleMaxKeyCondition(tableMeta, upperBound));
        } else {
            // OCEANBASE 模式和Mysql 主键的处理方式是相同的
            if (tableMeta.getDataBaseType().equals(DataBaseType.OCEANBASE_ORACLE_MODE)) {
                builder.setBatchSize(jobMeta.getLogicTableConfig().getReaderBatchSize());
            }
            builder.addPrimaryKeyCondition(SqlUtils.getMinkeyCondition(tableMeta, lowerBound));
            builder.addPrimaryKeyCondition(SqlUtils.getMaxkeyCondition(tableMeta, upperBound));
        }
        builder.setOrderByColumns(tableMeta.getSortedPrimaryColumnMetas());
        builder.setOrderByMethod(OrderByMethod.ASC);
        // When tracing is enabled, getReadDataSql is called twice, once for the log and once for
        // the return value.
        if (jobMeta.getNeedPrintSqlTrace()) {
            log.info("getReadDataSql = " + builder.getReadDataSql());
        }
        return builder.getReadDataSql();
    }

    /**
     * Runs the SQL on the caller's connection and converts each result row with RowUtils.getRow
     * for dbType, skipping null rows. An empty result gives an empty BatchRows. The ResultSet and
     * Statement are closed here, but the connection is left to the caller.
     */
    public static BatchRows getBatchRows(Connection connection, String sql, DataBaseType dbType) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("execute sql, %s", sql));
        }

        BatchRows batchRows = new BatchRows();
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = connection.createStatement();
            rs = statement.executeQuery(sql);
            while (rs.next()) {
                Row row = RowUtils.getRow(rs, dbType);
                if (row != null) {
                    batchRows.addRow(row);
                }
            }
            return batchRows;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(statement);
        }

    }
}
