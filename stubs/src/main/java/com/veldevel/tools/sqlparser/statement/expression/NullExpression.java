// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): the NULL literal.
package com.veldevel.tools.sqlparser.statement.expression;

import com.veldevel.tools.sqlparser.statement.Expression;

public class NullExpression implements Expression {

    @Override
    public String getText() {
        return "NULL";
    }
}
