/*
 * Compares a source table's columns with a target table's and turns the differences into repair
 * SQL, then runs that SQL. generateColumnRepairSqlScript matches columns by name ignoring case. It
 * collects source columns missing on the target and string columns whose source length exceeds the
 * target's, then asks the dialect's SQL builder for an add or expand statement for each.
 * executeRepairSql runs the resulting list in order on one connection.
 */
package com.veldevel.tools.migrator.common.util;

import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.enums.RepairType;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.builder.AbstractSqlBuilder;
import com.veldevel.tools.migrator.core.builder.SqlBuilderFactory;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaRepairUtils {

    private static final Logger log = LoggerFactory.getLogger(SchemaRepairUtils.class);

    /**
     * * 修复列信息
     * @param sourceTableMeta
     * @param targetTableMeta
     * @param dbType
     * @return
     */
    public static List<String> generateColumnRepairSqlScript(TableMeta sourceTableMeta,
                                                             TableMeta targetTableMeta, DataBaseType dbType) {
        //生成sql
        List<String> repairSqls = new LinkedList<>();

        List<ColumnMeta> sourceColumnMetas = sourceTableMeta.getColumnMetas();
        List<ColumnMeta> targetColumnMetas = targetTableMeta.getColumnMetas();
        List<ColumnMeta> columnToAdd = new LinkedList<>();
        List<ColumnMeta> columnToExpand = new LinkedList<>();

        //遍历源表column, 将待修复的column放入修复列表中
        boolean isColumnExistOnTarget;
        boolean isColumnLengthNotMatch;
        // 判断列是否存在
        for (ColumnMeta sourceColumn: sourceColumnMetas) {
            // Both flags are reset for each source column; a column absent from the target is only
            // added, never also expanded.
            isColumnExistOnTarget = false;
            isColumnLengthNotMatch = false;
            for (ColumnMeta targetColumn: targetColumnMetas) {
                if (!sourceColumn.getName().equalsIgnoreCase(targetColumn.getName())) {
                    continue;
                }
                isColumnExistOnTarget = true;
                //如果列本身存在，判断字符串列在目标端的长度是否不足
                if (sourceColumn.getType() == DataType.STRING
                        && sourceColumn.getDataLength() != null
                        && targetColumn.getDataLength() != null
                        && sourceColumn.getDataLength() > targetColumn.getDataLength()) {
                    // Expansion needs a STRING source type and both lengths non-null; e.g. source
                    // NAME of length 64 against target NAME of length 32 is expanded, while 32
                    // against 64 is left alone.
                    isColumnLengthNotMatch = true;
                }
                // Stops at the first name match, so any further target column with the same name
                // is never examined.
                break;
            }
            if (!isColumnExistOnTarget) {
                columnToAdd.add(sourceColumn);
            }
            if (isColumnLengthNotMatch) {
                columnToExpand.add(sourceColumn);
            }
        }
        AbstractSqlBuilder abstractSqlBuilder = SqlBuilderFactory.getSqlBuilder(dbType);
        // All ADD statements precede all EXPAND statements, each group in source column order;
        // columns that exist only on the target produce no SQL.
        for (ColumnMeta column : columnToAdd) {
            repairSqls.add(abstractSqlBuilder.generateColumnRepairSql(column, targetTableMeta.getName(),
                    RepairType.ADD_COLUMN));
        }
        for (ColumnMeta column: columnToExpand) {
            repairSqls.add(abstractSqlBuilder.generateColumnRepairSql(column, targetTableMeta.getName(),
                    RepairType.EXPAND_COLUMN));
        }
        return repairSqls;
    }

    public static void executeRepairSql(List<String> repairSqls, DataSourceAdapter dataSourceAdapter) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = dataSourceAdapter.getConnectionReadOnly();
            // Statements run in list order; the first one that throws ends the loop, and the rest
            // are not executed.
            for (String sql: repairSqls) {
                log.info("execute Sql: {}", sql);
                statement = connection.createStatement();
                statement.executeUpdate(sql);
            }
        } finally {
            DbUtils.closeQuietly(statement);
            DbUtils.closeQuietly(connection);
        }
    }
}
