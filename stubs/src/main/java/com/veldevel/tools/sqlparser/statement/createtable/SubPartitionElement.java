// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a subpartition listed under a partition or in a SUBPARTITION TEMPLATE.
package com.veldevel.tools.sqlparser.statement.createtable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class SubPartitionElement {

    /** The subpartition name as written (quoted or not). */
    private final String relation;
}
