/*
 * Describes one key column of a row by name, position and integer type code, with Lombok
 * generating the accessors, equals, hashCode and toString.
 */
package com.veldevel.tools.loaddump.common.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RowKey implements Serializable {
    private static final long serialVersionUID = -4286133186647610542L;
    private int position;
    private String column;
    private int dataType;

    public RowKey(String columnName, int dataType, int position) {
        this.position = position;
        this.column = columnName;
        this.dataType = dataType;
    }

    public boolean isDateType() {
        return this.dataType == 17;
    }
}
