/*
 * Keeps mutable state for building one SQL statement: callers set the table, columns, hint,
 * partition, conditions, ordering and paging through setters and add methods, and subclasses read
 * the protected fields to render dialect-specific SQL. Subclasses also implement the abstract
 * methods, which produce statements for indexes, table descriptions, data reads and splits, read
 * column metadata from a result set, and build column repair statements. No method resets the
 * state, so one builder instance holds one query's settings.
 */
package com.veldevel.tools.migrator.core.builder;

import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.enums.RepairType;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSqlBuilder {

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getSelectColumns() {
        return selectColumns;
    }

    public void setSelectColumns(String selectColumns) {
        this.selectColumns = selectColumns;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    /**
     * Null or empty fragments are dropped, so callers can pass optional conditions without
     * checking them first; the MySQL subclass joins the kept conditions with AND, each in
     * parentheses.
     */
    public void addPrimaryKeyCondition(String cond) {
        if (cond != null && cond.length() > 0) {
            primaryKeyConditions.add(cond);
        }
    }

    public void addUserDefinedCondition(String cond) {
        if (cond != null && cond.length() > 0) {
            userDefinedConditions.add(cond);
        }
    }

    public OrderByMethod getOrderByMethod() {
        return orderByMethod;
    }

    public void setOrderByMethod(OrderByMethod orderByMethod) {
        this.orderByMethod = orderByMethod;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(Integer batchSize) {
        this.batchSize = batchSize;
    }

    public List<ColumnMeta> getOrderByColumns() {
        return orderByColumns;
    }

    public void setOrderByColumns(List<ColumnMeta> orderByColumns) {
        this.orderByColumns = orderByColumns;
    }

    public String getTableOwner() {
        return tableOwner;
    }

    public void setTableOwner(String tableOwner) {
        this.tableOwner = tableOwner;
    }

    /**
     * Goes into a separate list from primaryKeyConditions, with the same null and empty filtering;
     * the shown formatting code does not read this list.
     */
    public void addMinPrimaryKeyCondition(String cond) {
        if (cond != null && cond.length() > 0) {
            minPrimaryKeyLowCond.add(cond);
        }
    }

    /**
     * Same filtering as the minimum variant, stored in its own list.
     */
    public void addMaxPrimaryKeyCondition(String cond) {
        if (cond != null && cond.length() > 0) {
            maxPrimaryKeyLowCond.add(cond);
        }
    }

    /**
     * String fields start empty rather than null, so subclasses can test length() directly; an
     * empty selectColumns or tableName makes the MySQL format fail.
     */
    protected String hint = "";
    protected String selectColumns = "";
    protected String tableName = "";
    protected List<String> primaryKeyConditions = new ArrayList<>(2);
    protected List<String> maxPrimaryKeyLowCond = new ArrayList<>(2);
    protected List<String> minPrimaryKeyLowCond = new ArrayList<>(2);
    protected List<String> userDefinedConditions = new ArrayList<>(1);
    /**
     * The default means no ORDER BY is emitted, and orderByColumns stays null. Anyone choosing
     * another order method must also set the columns, or the MySQL format hits a
     * NullPointerException.
     */
    protected OrderByMethod orderByMethod = OrderByMethod.NOT_ORDER_BY;
    /**
     * A null limit means no LIMIT clause; offset is only rendered when limit is also set.
     */
    protected Integer offset = null;
    protected Integer limit = null;
    protected Integer batchSize = null;
    protected String tableOwner = "";
    protected String partitionName = "";
    protected List<ColumnMeta> orderByColumns = null;

    public abstract String getIndexSql(String tableName);

    public abstract String getDescSql(String tableOwner, String tableName);

    public abstract List<ColumnMeta> extractColumnMetas(ResultSet rs) throws SQLException;

    public abstract String getReadDataSql();

    public abstract String getSplitSql();

    public abstract String getSqlString(Column column);

    public abstract void resolvePkColumn(Connection connection, String tableOwner, List<ColumnMeta> primaryKeys, String tableName);

    public abstract String generateColumnRepairSql(ColumnMeta columnMeta, String pk, RepairType repairType);
}
