// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): an operator with its operands; a unary operator has no right operand.
package com.veldevel.tools.sqlparser.statement.expression;

import com.veldevel.tools.sqlparser.statement.Expression;
import com.veldevel.tools.sqlparser.statement.Operator;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class CompoundExpression implements Expression {

    private final Expression left;
    private final Expression right;
    private final Operator operator;

    @Override
    public String getText() {
        if (right == null) {
            return operator.getText() + " " + left.getText();
        }
        return "(" + left.getText() + " " + operator.getText() + " " + right.getText() + ")";
    }
}
