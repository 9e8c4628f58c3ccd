// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a partition listed in the DDL.
package com.veldevel.tools.sqlparser.statement.createtable;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class PartitionElement {

    /** The partition name as written (quoted or not). */
    private final String relation;
    /** Null when the partition lists no subpartitions. */
    private final List<SubPartitionElement> subPartitionElements;
}
