/*
 * Mutable holder for one column of a key or index: its name, position, sort order and optional
 * sub-part. Equality and hashing use the name, ordinal position, unique-constraint position,
 * sub-part and order. They leave out the expression flag, so two columns that differ only in that
 * flag are equal.
 */
package com.veldevel.tools.loaddump.schema.base;

import java.util.Objects;

public class KeyColumn {
    private String columnName;
    private Integer ordinalPosition;
    /**
     * Primitive long, so it is 0 unless set, and that value still takes part in equals and
     * hashCode.
     */
    private long positionInUniqueConstraint;
    private String columnOrder;
    private boolean expression;
    private String subPart;

    public KeyColumn(String columnName, Integer ordinalPosition) {
        // The two-argument form sets the order to "ASC" and leaves the sub-part null.
        this(columnName, ordinalPosition, "ASC");
    }

    public KeyColumn(String columnName, Integer ordinalPosition, String columnOrder) {
        this.columnName = columnName;
        this.columnOrder = columnOrder;
        this.ordinalPosition = ordinalPosition;
    }

    /**
     * Here the sub-part is the third argument and the order the fourth, unlike the three-argument
     * form, where the third argument is the order.
     */
    public KeyColumn(String columnName, Integer ordinalPosition, String subPart, String columnOrder) {
        this.columnName = columnName;
        this.columnOrder = columnOrder;
        this.subPart = subPart;
        this.ordinalPosition = ordinalPosition;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances always produce the
        // same hash.
        return Objects.hash(columnName, ordinalPosition, positionInUniqueConstraint, subPart, columnOrder);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Subclass instances can be equal too, because instanceof is used rather than a class
        // comparison.
        if (!(obj instanceof KeyColumn)) {
            return false;
        }
        KeyColumn other = (KeyColumn) obj;
        return Objects.equals(this.columnName, other.columnName)
                && Objects.equals(this.ordinalPosition, other.ordinalPosition)
                && Objects.equals(this.positionInUniqueConstraint, other.positionInUniqueConstraint)
                && Objects.equals(this.subPart, other.subPart)
                && Objects.equals(this.columnOrder, other.columnOrder);
    }

    /**
     * The no-arg form leaves the order null rather than "ASC".
     */
    public KeyColumn() {}

    public String getColumnName() {
        return this.columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Integer getOrdinalPosition() {
        return this.ordinalPosition;
    }

    public void setOrdinalPosition(Integer ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public long getPositionInUniqueConstraint() {
        return this.positionInUniqueConstraint;
    }

    public void setPositionInUniqueConstraint(long positionInUniqueConstraint) {
        this.positionInUniqueConstraint = positionInUniqueConstraint;
    }

    public String getColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(String columnOrder) {
        this.columnOrder = columnOrder;
    }

    public boolean isExpression() {
        return expression;
    }

    public void setExpression(boolean expression) {
        this.expression = expression;
    }

    public String getSubPart() {
        return subPart;
    }

    public void setSubPart(String subPart) {
        this.subPart = subPart;
    }
}
