/*
 * Stand-in for the proxy client's partition description of a table (the proxy client of the
 * target database is not used here): the partition names with their ids, and the columns the
 * partitioning expressions read.
 */
package com.alipay.oceanbase.obproxy.data;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class TablePartInfo {
    /**
     * Partition name to id, in id order; ids count from 0 in the order the partitions are
     * defined.
     */
    private final Map<String, Long> partNameIdMap;
    private final List<String> partColumns;

    public TablePartInfo(Map<String, Long> partNameIdMap, List<String> partColumns) {
        this.partNameIdMap = partNameIdMap;
        this.partColumns = partColumns;
    }
}
