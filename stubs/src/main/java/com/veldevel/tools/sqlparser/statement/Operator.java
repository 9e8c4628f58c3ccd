// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): the operators a compound expression is broken down by.
package com.veldevel.tools.sqlparser.statement;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum Operator {

    AND("AND"),
    OR("OR"),
    NOT("NOT"),
    EQ("="),
    NE("!="),
    LT("<"),
    LE("<="),
    GT(">"),
    GE(">="),
    IS("IS"),
    IS_NOT("IS NOT"),
    IN("IN"),
    NOT_IN("NOT IN");

    private final String text;
}
