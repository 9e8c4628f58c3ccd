// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a constraint written in a column definition (NULL, NOT NULL, PRIMARY KEY, UNIQUE, CHECK).
package com.veldevel.tools.sqlparser.statement.createtable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@RequiredArgsConstructor
public class InLineConstraint {

    /** FALSE for NOT NULL, TRUE for NULL, null for the other constraints. */
    private final Boolean nullable;
    private final boolean primaryKey;
    private final boolean uniqueKey;
    /** Null when no ENABLE or DISABLE follows the constraint. */
    @Setter
    private ConstraintState state;
}
