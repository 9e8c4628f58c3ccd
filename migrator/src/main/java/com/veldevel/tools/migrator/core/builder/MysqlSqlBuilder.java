/*
 * Renders a MySQL read query from the inherited builder state. The inner query selects the columns
 * from the table, optionally restricted to one partition, forced onto the PRIMARY index, and
 * filtered by the primary-key conditions. When user-defined conditions exist, this query is
 * wrapped in a derived table "t" and those conditions filter the outer level. ORDER BY and LIMIT
 * are then appended to the outermost query.
 */
package com.veldevel.tools.migrator.core.builder;

import com.veldevel.tools.migrator.common.exception.UnExpectedException;

public class MysqlSqlBuilder extends ObMysqlSqlBuilder {

    @Override
    protected String format() {
        // Any hint set before is wiped on every call, so MySQL output never carries one; the empty
        // hint still adds its surrounding spaces.
        hint = "";
        if (selectColumns.length() > 0 && tableName.length() > 0) {
            StringBuilder builder = new StringBuilder();
            // user-defined conditions are applied in an outer query around the primary-key range scan
            final boolean needSubQuery = userDefinedConditions.size() > 0;
            if (needSubQuery) {
                builder.append("SELECT");
                builder.append(" ").append(getHint());
                builder.append(" ").append(getSelectColumns());
                builder.append(" ").append("FROM");
                builder.append(" ").append("(");
            }
            builder.append("SELECT");
            builder.append(" ").append(getHint());
            builder.append(" ").append(getSelectColumns());
            builder.append(" ").append("FROM");
            builder.append(" ").append(getTableName());
            if (partitionName.length() > 0) {
                builder.append(" PARTITION(");
                builder.append(partitionName);
                builder.append(") ");
            }
            // Forcing the primary index makes the primary-key range conditions drive the scan
            // instead of leaving index choice to the optimizer.
            builder.append(" force index(PRIMARY) ");
            if (primaryKeyConditions.size() > 0) {
                builder.append(" ").append("WHERE");
                for (int i = 0; i < primaryKeyConditions.size(); i++) {
                    if (i > 0) {
                        builder.append(" ").append("AND");
                    }
                    builder.append(" (").append(primaryKeyConditions.get(i)).append(")");
                }
            }
            // With pk condition "id > 10" and user condition "status = 1", this yields an outer
            // SELECT over "(SELECT ... WHERE (id > 10) ) AS t WHERE (status = 1)".
            if (needSubQuery) {
                builder.append(" ").append(")");
                builder.append(" ").append("AS t");
                builder.append(" ").append("WHERE");
                for (int i = 0; i < userDefinedConditions.size(); i++) {
                    if (i > 0) {
                        builder.append(" ").append("AND");
                    }
                    builder.append(" (").append(userDefinedConditions.get(i)).append(")");
                }
            }

            if (orderByMethod != OrderByMethod.NOT_ORDER_BY) {
                builder.append(" ").append("ORDER BY").append(" ");

                // Each column gets the enum's string form after it, and columns are separated by
                // commas.
                for (int i = 0; i < orderByColumns.size(); i++) {
                    if (i > 0) {
                        builder.append(", ");
                    }
                    builder.append(orderByColumns.get(i).getName()).append(" ").append(orderByMethod);
                }
            }

            // Uses MySQL's "LIMIT offset, count" form: offset 100 with limit 50 renders " LIMIT
            // 100 , 50".
            if (limit != null) {
                builder.append(" ").append("LIMIT");
                if (offset != null) {
                    builder.append(" ").append(getOffset()).append(" ,");
                }
                builder.append(" ").append(getLimit());
            }
            return builder.toString();
        }
        // Reached when selectColumns or tableName is empty.
        throw new UnExpectedException("columnList and tableName");
    }

}
