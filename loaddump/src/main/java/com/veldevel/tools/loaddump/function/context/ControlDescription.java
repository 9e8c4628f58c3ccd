/*
 * Holds the settings for one column: an id and name, a referenced id and name that default to the
 * same pair, an optional Offset, mapped index and generated definition, and an ordered list of
 * SqlFunctions forming its call stack. add appends functions to that list, and invoke runs them on
 * a value through Invokers.invoke0. toString prints the stack as a trace in reverse order.
 */
package com.veldevel.tools.loaddump.function.context;

import com.veldevel.tools.loaddump.function.Invokers;
import com.veldevel.tools.loaddump.function.SqlFunction;
import com.veldevel.tools.loaddump.function.generation.AbstractGeneratedDefine;
import com.veldevel.tools.loaddump.parser.record.pos.Offset;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ControlDescription {

    /**
     * The columnId is fixed at construction, while the name and reference fields can be reset
     * through setters.
     */
    private final int columnId;
    private String columnName;
    /**
     * Kept in the order added; invoke runs it in that order through Invokers.invoke0.
     */
    private final List<SqlFunction> callStacks = new ArrayList<>();
    private int refColumnId;
    private String refColumnName;
    private Offset offset;
    /**
     * Integer rather than int, so null can mean no index has been mapped.
     */
    private Integer mappedIndex;
    private AbstractGeneratedDefine generatedDefine;

    public ControlDescription(String columnName) {
        // The single-name form uses column id 0 and references itself.
        this(0, columnName);
    }

    public ControlDescription(int columnId, String columnName) {
        // The reference fields default to the column's own id and name until the setters change
        // them.
        this(columnId, columnName, columnId, columnName);
    }

    public ControlDescription(int columnId, String columnName, int refColumnId, String refColumnName) {
        this.columnId = columnId;
        this.columnName = columnName;
        this.refColumnId = refColumnId;
        this.refColumnName = refColumnName;
    }

    public void add(SqlFunction function) {
        // Null is rejected so that add cannot put a null entry into the call stack.
        if (function == null) {
            throw new IllegalArgumentException("function is null");
        }
        getCallStacks().add(function);
    }

    public String invoke() {
        // Runs the call stack with null as the starting value.
        return invoke(null);
    }

    public String invoke(String value) {
        return Invokers.invoke0(getCallStacks(), value);
    }

    private String getCallTrace() {
        List<SqlFunction> funcs = getCallStacks();
        if (CollectionUtils.isEmpty(funcs)) {
            return "NONE";
        }
        StringBuilder sb = new StringBuilder(64);
        // Walks the list from last to first, so functions added A then B print as "B -> A".
        for (int i = funcs.size() - 1; i > -1; i--) {
            sb.append(funcs.get(i).getName());
            if (i > 0) {
                sb.append(" -> ");
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // mappedIndex and generatedDefine are left out of this text, and the call stack appears as
        // the reversed trace.
        return "ColumnDescription [" +
                "columnId=" + columnId +
                ", columnName=" + columnName +
                ", refColumnId=" + refColumnId +
                ", refColumnName=" + refColumnName +
                ", offset=" + offset +
                ", callStacks=" + getCallTrace() +
                "]";
    }

    public int getColumnId() {
        return columnId;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public List<SqlFunction> getCallStacks() {
        return callStacks;
    }

    public int getRefColumnId() {
        return refColumnId;
    }

    public void setRefColumnId(int refColumnId) {
        this.refColumnId = refColumnId;
    }

    public String getRefColumnName() {
        return refColumnName;
    }

    public void setRefColumnName(String refColumnName) {
        this.refColumnName = refColumnName;
    }

    public Offset getOffset() {
        return offset;
    }

    public void setOffset(Offset offset) {
        this.offset = offset;
    }

    public Integer getMappedIndex() {
        return mappedIndex;
    }

    public void setMappedIndex(Integer mappedIndex) {
        this.mappedIndex = mappedIndex;
    }

    public AbstractGeneratedDefine getGeneratedDefine() {
        return generatedDefine;
    }

    public void setGeneratedDefine(AbstractGeneratedDefine generatedDefine) {
        this.generatedDefine = generatedDefine;
    }

}
