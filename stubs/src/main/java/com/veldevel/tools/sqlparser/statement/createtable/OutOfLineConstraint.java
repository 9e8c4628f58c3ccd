// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a table constraint (PRIMARY KEY, UNIQUE, FOREIGN KEY).
package com.veldevel.tools.sqlparser.statement.createtable;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class OutOfLineConstraint {

    private final boolean primaryKey;
    private final boolean uniqueKey;
    /** The name after CONSTRAINT, or null. */
    private final String constraintName;
    /** The name after PRIMARY KEY / UNIQUE KEY, or null. */
    private final String indexName;
    private final List<SortColumn> columns;
    /** Null when no ENABLE or DISABLE follows the constraint. */
    private final ConstraintState state;
}
