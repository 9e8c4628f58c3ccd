/*
 * Holds one column's metadata as read from the database, including its position in the table and,
 * for a key column, its position in the primary key.
 */
package com.veldevel.tools.migrator.common.meta;

import com.veldevel.tools.migrator.common.element.DataType;

import lombok.Data;

/**
 * 列的元数据
 */
@Data
public class ColumnMeta {
    // 列名
    private String name;
    // 数据库中的列类型，如 varchar(32)
    private String columnType;
    private DataType type;
    private Boolean nullAble;
    private String extra;
    private String defaultValue;
    private Integer precision;
    private Integer scope;
    private Integer dataLength;
    // 列在表中的序号，从0开始
    private int colIdx;
    // 列在主键中的序号，-1 表示不是主键列
    private int pkColIdx = -1;

    /**
     * Relies on pkColIdx defaulting to -1, so a column is a key column only once a key position
     * has been set.
     */
    public boolean isPk() {
        return pkColIdx != -1;
    }
}
