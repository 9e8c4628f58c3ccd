// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): the SUBPARTITION BY clause.
package com.veldevel.tools.sqlparser.statement.createtable;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class SubPartitionOption {

    /** Null without a SUBPARTITION TEMPLATE. */
    private final List<SubPartitionElement> templates;
}
