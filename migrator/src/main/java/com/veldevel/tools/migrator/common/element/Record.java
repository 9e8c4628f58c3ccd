/*
 * Holds one row as an ordered list of Column values. Columns are appended with addColumn and then
 * read or replaced by index, and getByteSize sums each column's own size estimate.
 */
package com.veldevel.tools.migrator.common.element;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class Record {
    private List<Column> columnList = null;
    public Record(int size) {
        columnList = new ArrayList<>(size);
    }
    public Record() {
        // Preallocates room for 50 columns; the list grows past that.
        this(50);
    }

    public void addColumn(Column column){
        columnList.add(column);
    }

    /**
     * Replaces an existing slot only: set throws IndexOutOfBoundsException unless i is below the
     * current column count, so the column must be added first.
     */
    public void setColumn(int i, final Column column) {
        this.columnList.set(i, column);
    }

    public Column getColumn(int i) {
        return this.columnList.get(i);
    }

    public List<Column> getColumnList() {
        return columnList;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("columnList", this.columnList)
                .toString();
    }

    public int getColumnNumber() {
        return columnList.size();
    }

    /**
     * Example: StringColumns holding "abc" and null give 3 + 1 = 4.
     */
    public int getByteSize() {
        int size = 0;
        for (Column column : this.columnList) {
            size += column.getByteSize();
        }
        return size;
    }

    @Override
    public int hashCode() {
        return this.columnList != null ? this.columnList.hashCode() : 0;
    }

}
