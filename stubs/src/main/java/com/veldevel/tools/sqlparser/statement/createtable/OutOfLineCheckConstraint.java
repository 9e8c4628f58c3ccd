// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a table CHECK constraint.
package com.veldevel.tools.sqlparser.statement.createtable;

import com.veldevel.tools.sqlparser.statement.Expression;

import java.util.Collections;

import lombok.Getter;

@Getter
public class OutOfLineCheckConstraint extends OutOfLineConstraint {

    private final Expression checkExpr;

    public OutOfLineCheckConstraint(String constraintName, ConstraintState state, Expression checkExpr) {
        super(false, false, constraintName, null, Collections.emptyList(), state);
        this.checkExpr = checkExpr;
    }
}
