// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a literal, or any other expression that is kept as its text and not broken down.
package com.veldevel.tools.sqlparser.statement.expression;

import com.veldevel.tools.sqlparser.statement.Expression;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ConstExpression implements Expression {

    private final String text;
}
