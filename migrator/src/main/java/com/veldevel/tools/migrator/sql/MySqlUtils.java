/*
 * Builds MySQL WHERE-clause fragments that bound rows by a composite shard key, comparing the key
 * columns in order. getMinKeyCondition and getMaxKeyCondition give a one-sided bound through
 * getPkCondition. getQueryCondition gives a two-sided range between a lower and an upper key.
 * Column names come from the table's shard key columns and values from the PrimaryKey objects,
 * rendered as text by one shared MysqlSqlBuilder. The i-th name is paired with the i-th key value,
 * so the name list must be at least as long as the key.
 */
package com.veldevel.tools.migrator.sql;

import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.builder.MysqlSqlBuilder;

import java.util.List;
import java.util.Objects;

public class MySqlUtils {

    /**
     * Shared by every method here to turn each key column value into SQL text; samePrefix also
     * compares values through that text.
     */
    private static final MysqlSqlBuilder mysqlSqlBuilder = new MysqlSqlBuilder();

    public static String getQueryCondition(TableMeta tableMeta,
                                           PrimaryKey minKey, PrimaryKey maxKey) {
        return getQueryCondition(tableMeta.getShardKeyColumns(), minKey, maxKey);
    }

    /**
     * 获取从最小值开始到正无穷之间的条件
     */
    public static String getMinKeyCondition(TableMeta tableMeta, PrimaryKey minKey) {
        // A missing lower bound yields an empty string rather than a condition, so callers must
        // treat it as no restriction.
        if (minKey == null) {
            return "";
        }
        return getPkCondition(tableMeta.getShardKeyColumns(), minKey, SqlUtils.ExprCondition.GREATER_THAN);
    }

    /**
     * 获取负无穷到最大值
     */
    public static String getMaxKeyCondition(TableMeta tableMeta, PrimaryKey maxKey) {
        // Same empty-string rule as the minimum bound.
        if (maxKey == null) {
            return "";
        }
        return getPkCondition(tableMeta.getShardKeyColumns(), maxKey, SqlUtils.ExprCondition.LESS_THAN);
    }

    /**
     * Expands lower < key < upper into lexicographic OR branches. For columns a,b with lower (1,5)
     * included and upper (3,2) excluded the result is "(a>1 and a<3) OR (a=1 AND b>=5) OR (a=3 AND
     * b<2)". Only the last column uses the inclusion flags; earlier columns always compare
     * strictly.
     */
    public static String getQueryCondition(List<ColumnMeta> columnName,
                                           PrimaryKey lowerKey, PrimaryKey upperKey) {
        // The branch count follows the upper key, so the lower key and the column list need at
        // least as many entries; an empty upper key gives an empty string.
        int columnCount = upperKey.getPrimaryKeyColumns().size();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columnCount; i++) {
            if (i != 0) {
                sb.append(" OR ");
            }

            if (i == 0) {
                sb.append("(");
                sb.append(columnName.get(i).getName());
                sb.append(i == columnCount - 1 && lowerKey.isIncluded() ? ">=" : ">");
                sb.append(
                        mysqlSqlBuilder.getSqlString(lowerKey.getPrimaryKeyColumn(i)));
                sb.append(" and ");

                sb.append(columnName.get(i).getName());
                sb.append(i == columnCount - 1 && upperKey.isIncluded() ? "<=" : "<");
                sb.append(
                        mysqlSqlBuilder.getSqlString(upperKey.getPrimaryKeyColumn(i)));
                sb.append(")");
            } else {
                sb.append("(");
                for (int j = 0; j < i; j++) {
                    sb.append(columnName.get(j).getName());
                    sb.append("=");
                    sb.append(
                            mysqlSqlBuilder.getSqlString(lowerKey.getPrimaryKeyColumn(j)));
                    sb.append(" AND ");
                }
                sb.append(columnName.get(i).getName());
                sb.append(i == columnCount - 1 && lowerKey.isIncluded() ? ">=" : ">");
                sb.append(
                        mysqlSqlBuilder.getSqlString(lowerKey.getPrimaryKeyColumn(i)));
                // When both keys share their first i values, the lower branch also gets the upper
                // bound on column i, so it stops at the upper key. For example, lower (1,5)
                // included and upper (1,9) excluded give (a=1 AND b>=5 AND b<9).
                if (samePrefix(lowerKey, upperKey, i)) {
                    sb.append(" AND ").append(columnName.get(i).getName());
                    sb.append(i == columnCount - 1 && upperKey.isIncluded() ? "<=" : "<");
                    sb.append(mysqlSqlBuilder.getSqlString(upperKey.getPrimaryKeyColumn(i)));
                }
                sb.append(")");

                sb.append(" OR ");

                sb.append("(");
                for (int j = 0; j < i; j++) {
                    sb.append(columnName.get(j).getName());
                    sb.append("=");
                    sb.append(
                            mysqlSqlBuilder.getSqlString(upperKey.getPrimaryKeyColumn(j)));
                    sb.append(" AND ");
                }
                sb.append(columnName.get(i).getName());
                sb.append(i == columnCount - 1 && upperKey.isIncluded() ? "<=" : "<");
                sb.append(mysqlSqlBuilder.getSqlString(upperKey.getPrimaryKeyColumn(i)));
                // Mirror of the check above, adding the lower bound to the upper branch.
                if (samePrefix(lowerKey, upperKey, i)) {
                    sb.append(" AND ").append(columnName.get(i).getName());
                    sb.append(i == columnCount - 1 && lowerKey.isIncluded() ? ">=" : ">");
                    sb.append(mysqlSqlBuilder.getSqlString(lowerKey.getPrimaryKeyColumn(i)));
                }
                sb.append(")");
            }
        }

        return sb.toString();
    }

    /**
     * Compares the first length values of both keys by their rendered SQL text; a length of 0
     * gives true.
     */
    private static boolean samePrefix(PrimaryKey lowerKey, PrimaryKey upperKey, int length) {
        for (int j = 0; j < length; j++) {
            if (!Objects.equals(mysqlSqlBuilder.getSqlString(lowerKey.getPrimaryKeyColumn(j)),
                    mysqlSqlBuilder.getSqlString(upperKey.getPrimaryKeyColumn(j)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a one-sided lexicographic bound. For key (1,5) with GREATER_THAN, not included, it
     * returns "((a > 1) OR (a=1 AND b > 5))". The inclusion flag picks >= or <= at every column
     * position, EQUAL writes =, and any other value writes no operator. An empty key yields "()".
     */
    public static String getPkCondition(List<ColumnMeta> columns,
                                        PrimaryKey key, SqlUtils.ExprCondition expr) {
        List<Column> values = key.getPrimaryKeyColumns();
        int columnCount = values.size();

        StringBuilder condition = new StringBuilder();

        condition.append("(");
        for (int i = 0; i < columnCount; i++) {
            if (i > 0) {
                condition.append(" OR ");
            }

            condition.append("(");
            for (int j = 0; j < i; j++) {
                // Prefix equality terms are joined by a lowercase and; the AND linking them to the
                // compared column is added separately below.
                if (j > 0) {
                    condition.append(" and ");
                }
                condition.append(columns.get(j).getName());
                condition.append("=");
                condition.append(mysqlSqlBuilder.getSqlString(values.get(j)));
            }

            if (i > 0) {
                condition.append(" AND ");
            }
            condition.append(columns.get(i).getName());
            switch (expr) {
                case LESS_THAN:
                    if (key.isIncluded()) {
                        condition.append(" <= ");
                    } else {
                        condition.append(" < ");
                    }
                    break;
                case GREATER_THAN:
                    if (key.isIncluded()) {
                        condition.append(" >= ");
                    } else {
                        condition.append(" > ");
                    }
                    break;
                case EQUAL:
                    condition.append(" = ");
                    break;
                default:
                    break;
            }

            condition.append(mysqlSqlBuilder.getSqlString(values.get(i)));
            condition.append(")");

        }

        condition.append(")");

        return condition.toString();
    }
}
