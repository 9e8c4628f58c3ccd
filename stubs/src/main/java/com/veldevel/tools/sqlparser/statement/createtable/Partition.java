// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): the partitioning of a table (HASH, KEY and LIST here; RANGE is a RangePartition).
package com.veldevel.tools.sqlparser.statement.createtable;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Partition {

    /** The partitions listed in the DDL, empty when only a count is given. */
    private final List<PartitionElement> partitionElements;
    /** Null when the table has no subpartitions. */
    private final SubPartitionOption subPartitionOption;
}
