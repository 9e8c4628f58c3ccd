package com.veldevel.tools.migrator.common.dto;

import lombok.Data;

/**
 * Row count and sizes of a source table, as reported by its data source; all 0 when unknown.
 */
@Data
public class TableSizeInfo {
    private long tableRowCount = 0L;
    private long dataSize = 0L;
    private long requiredSize = 0L;
}
