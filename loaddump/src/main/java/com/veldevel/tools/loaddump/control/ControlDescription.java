/*
 * Describes one column of a control file: its id and name, the column it refers to, its offset,
 * its 1-based source index, a generated-value definition and an ordered list of SQL functions.
 * invoke hands that list and an optional raw value to Invokers.invoke0 and returns the resulting
 * text. toString renders the same list as a call trace.
 */
package com.veldevel.tools.loaddump.control;

import com.veldevel.tools.loaddump.control.function.Invokers;
import com.veldevel.tools.loaddump.control.function.SqlFunction;
import com.veldevel.tools.loaddump.control.generation.AbstractGeneratedDefine;
import com.veldevel.tools.loaddump.parser.record.pos.Offset;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段操作声明，其中描述字段ID、字段名称、调用栈
 */
public class ControlDescription {

    /**
     * Final because the id keys this description in ControlContext; the name and references have
     * setters.
     */
    private final int columnId;
    private String columnName;
    /**
     * Functions are kept in the order added. The list is final but mutable and is exposed by
     * getCallStacks, so outside code can change it too.
     */
    private final List<SqlFunction> callStacks = new ArrayList<>();
    private int refColumnId;
    private String refColumnName;
    private Offset offset;
    // 用于描述字表字段对应的原表索引（从1开始）
    private Integer mappedIndex;
    // 生成值的定义
    private AbstractGeneratedDefine generatedDefine;


    /**
     * Uses column id 0.
     */
    public ControlDescription(String columnName) {
        this(0, columnName);
    }

    public ControlDescription(int columnId, String columnName) {
        // Without explicit references the column refers to itself: refColumnId and refColumnName
        // copy columnId and columnName.
        this(columnId, columnName, columnId, columnName);
    }

    public ControlDescription(int columnId, String columnName, int refColumnId, String refColumnName) {
        super();
        this.columnId = columnId;
        this.columnName = columnName;
        this.refColumnId = refColumnId;
        this.refColumnName = refColumnName;
    }

    public void add(SqlFunction function) {
        // Rejects null so every entry in the list can be named by getCallTrace.
        if (function == null) {
            throw new IllegalArgumentException("function is null");
        }
        getCallStacks().add(function);
    }

    /**
     * 调用生成函数，返回SQL函数
     */
    public String invoke() {
        return invoke(null);
    }

    /**
     * 调用生成函数，传入原始的字段值，返回SQL函数
     */
    public String invoke(String value) {
        return Invokers.invoke0(getCallStacks(), value);
    }

    private String getCallTrace() {
        List<SqlFunction> funcs = getCallStacks();
        if (CollectionUtils.isEmpty(funcs)) {
            // A description with no functions prints NONE rather than an empty string.
            return "NONE";
        } else {
            StringBuilder sb = new StringBuilder(64);
            // Walks the list from the end, so the last function added prints first: functions
            // added as f, g, h print as "h -> g -> f".
            for (int i = funcs.size() - 1; i > -1; i--) {
                sb.append(funcs.get(i).getName());
                if (i > 0) {
                    sb.append(" -> ");
                }
            }
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        return "ColumnDescription [columnId=" + columnId + ", columnName=" + columnName + ", refColumnId=" + refColumnId
                + ", refColumnName=" + refColumnName + ", offset=" + offset + ", callStacks=" + getCallTrace() + "]";
    }

    public int getColumnId() {
        return columnId;
    }

    public String getColumnName() {
        return columnName;
    }

    public List<SqlFunction> getCallStacks() {
        return callStacks;
    }

    public int getRefColumnId() {
        return refColumnId;
    }

    public String getRefColumnName() {
        return refColumnName;
    }

    public Offset getOffset() {
        return offset;
    }

    public Integer getMappedIndex() {
        return mappedIndex;
    }

    public AbstractGeneratedDefine getGeneratedDefine() {
        return generatedDefine;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setRefColumnId(int refColumnId) {
        this.refColumnId = refColumnId;
    }

    public void setRefColumnName(String refColumnName) {
        this.refColumnName = refColumnName;
    }

    public void setOffset(Offset offset) {
        this.offset = offset;
    }

    public void setMappedIndex(Integer mappedIndex) {
        this.mappedIndex = mappedIndex;
    }

    public void setGeneratedDefine(AbstractGeneratedDefine generatedDefine) {
        this.generatedDefine = generatedDefine;
    }
}
