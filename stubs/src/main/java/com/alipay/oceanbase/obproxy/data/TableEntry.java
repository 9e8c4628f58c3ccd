/*
 * Stand-in for the proxy client's table entry (the proxy client of the target database is not
 * used here): whether a table is partitioned, and its partitions.
 */
package com.alipay.oceanbase.obproxy.data;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class TableEntry {
    private final TableEntryKey key;
    /**
     * Empty for a table without partitions.
     */
    private final TablePartInfo partInfo;

    public TableEntry(TableEntryKey key, TablePartInfo partInfo) {
        this.key = key;
        this.partInfo = partInfo;
    }

    public boolean isPartitionTable() {
        return !partInfo.getPartNameIdMap().isEmpty();
    }
}
