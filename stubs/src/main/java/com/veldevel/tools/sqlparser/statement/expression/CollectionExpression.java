// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a parenthesized list of expressions.
package com.veldevel.tools.sqlparser.statement.expression;

import com.veldevel.tools.sqlparser.statement.Expression;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class CollectionExpression implements Expression {

    private final List<Expression> expressionList;

    @Override
    public String getText() {
        return expressionList.stream().map(Expression::getText).collect(Collectors.joining(", ", "(", ")"));
    }
}
