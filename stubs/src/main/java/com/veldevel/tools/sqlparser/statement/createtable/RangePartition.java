// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): RANGE partitioning, with its INTERVAL when partitions are added at run time.
package com.veldevel.tools.sqlparser.statement.createtable;

import com.veldevel.tools.sqlparser.statement.Expression;

import java.util.List;

import lombok.Getter;

@Getter
public class RangePartition extends Partition {

    /** Null without an INTERVAL clause. */
    private final Expression interval;

    public RangePartition(List<PartitionElement> partitionElements, SubPartitionOption subPartitionOption,
            Expression interval) {
        super(partitionElements, subPartitionOption);
        this.interval = interval;
    }
}
