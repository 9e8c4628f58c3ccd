package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.common.model.datatype.DataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One column of a table: name, type, 0-based position and the flags read from the metadata.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ColumnInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String columnName;
    private DataType dataType;
    private int columnPosition;
    /**
     * Defaults to true, so a column built with the no-arg constructor and setters stays nullable
     * unless setNullable(false) is called.
     */
    private boolean nullable = true;
    private boolean virtual;
    /**
     * Spatial reference id of a geometry column; null when the column has none.
     */
    private Integer srsId;
    /**
     * Schema and table the column comes from, as reported by a result set (custom query).
     */
    private String schemaName;
    private String tableName;

    /**
     * Always marks the column nullable. virtual stays false, and srsId and the source schema and
     * table stay null.
     */
    public ColumnInfo(String columnName, DataType dataType, int columnPosition) {
        this(columnName, dataType, true, columnPosition);
    }

    public ColumnInfo(String columnName, DataType dataType, boolean nullable, int columnPosition) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.nullable = nullable;
        this.columnPosition = columnPosition;
    }
}
