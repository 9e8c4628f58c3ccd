// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): the ENABLE/DISABLE state written after a constraint.
package com.veldevel.tools.sqlparser.statement.createtable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ConstraintState {

    /** TRUE for ENABLE, FALSE for DISABLE. */
    private final Boolean enable;
}
