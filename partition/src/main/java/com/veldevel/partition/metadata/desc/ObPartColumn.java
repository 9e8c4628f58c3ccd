/*
 * Describes one partition key column: its name, its parsed SQL expression, its position, flags for
 * its string kind, and the ObObjType and collation used to convert its values.
 */
package com.veldevel.partition.metadata.desc;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.veldevel.partition.calculator.enums.ObCollationType;
import com.veldevel.partition.calculator.enums.ObObjType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ObPartColumn {
    private String columnName;

    private SQLExpr columnExpr;

    /**
     * -1 until a position is assigned; both constructors start it there.
     */
    private int columnIndex;

    /**
     * whether column type is char or not.
     */
    private boolean charType;

    /**
     * whether column type is nchar or not.
     */
    private boolean nStringType;
    /**
     * whether column type is varchar or not.
     */
    private boolean varcharType;

    /**
     * UNKNOWN until set. ObPartDesc.toObObject converts raw values with this type, and a type with
     * no conversion branch for the value yields null.
     */
    private ObObjType objType;

    /**
     * real collationType only for type:{@code ObObjType.STRING}
     */
    private ObCollationType collationType;

    public ObPartColumn() {
        this("");
    }

    /**
     * The no-argument constructor delegates here with an empty name.
     */
    public ObPartColumn(String columnName) {
        this.columnName = columnName;
        this.columnIndex = -1;
        this.objType = ObObjType.UNKNOWN;
        this.collationType = ObCollationType.CS_TYPE_UTF8MB4_GENERAL_CI;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ObPartColumn [ ");
        sb.append("ColumnName: ").append(getColumnName());
        sb.append(", ColumnExpr: ").append(getColumnExpr());
        sb.append(", ColumnIndex: ").append(getColumnIndex());
        sb.append(", ObObjType: ").append(getObjType());
        return sb.append(" ]").toString();
    }

}
