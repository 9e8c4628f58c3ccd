/*
 * Negation over a list of nested expressions.
 */
package com.veldevel.tools.loaddump.control.expression;

import com.veldevel.tools.loaddump.control.function.Invokers;

import java.util.ArrayList;
import java.util.List;

/**
 * Not 表达式，形如 {@code NOT expression} 或 {@code ! expression}
 */
public class NotExpression extends AbstractExpression {

    /**
     * Has no setter; the list is filled through getExprs.
     */
    private final List<Expression> exprs = new ArrayList<>();

    @Override
    public boolean eval(String value) {
        // Applies getFuncs to the value through Invokers.invoke0, evaluates exprs on that result
        // with the inherited list eval, and negates the outcome.
        return !eval(getExprs(), Invokers.invoke0(getFuncs(), value));
    }

    public List<Expression> getExprs() {
        return exprs;
    }
}
