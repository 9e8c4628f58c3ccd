package com.veldevel.tools.migrator.common.element;

/**
 * One value of a row or key, tagged with the DataType that decides how it is bound, printed and
 * compared.
 */
public abstract class Column {
    /**
     * Stays null until a subclass constructor sets it.
     */
    protected DataType type = null;

    public DataType getType() {
        return type;
    }

    public abstract String getString();

    /**
     * May be null when the value has no integer form, as in BytesColumn.
     */
    public abstract Long getLong();

    /**
     * Estimated size of the value, summed into row and batch sizes for the rate limits.
     */
    public abstract long getByteSize();

    /**
     * Whether the value equals the other column's value under this column's type.
     */
    public abstract boolean isMatch(Column c);

    public abstract Object getValue();
}
