/*
 * Pairs a read row-count limit with a write row-count limit, both fixed when the object is built.
 */
package com.veldevel.tools.migrator.common.dto;

import lombok.Data;

@Data
public class TableRowLimit {
    private int readRowCountLimit;
    private int writeRowCountLimit;
    public TableRowLimit(int readRowCountLimit, int writeRowCountLimit){
        this.readRowCountLimit = readRowCountLimit;
        this.writeRowCountLimit = writeRowCountLimit;
    }
}
