package com.veldevel.tools.loaddump.control.expression;

import com.veldevel.tools.loaddump.control.function.Invokers;

import java.util.function.Predicate;

/**
 * 谓词表达式，形如 {@code col = 'a'}, {@code col IN ('a', 'b')}, {@code col IS NULL}
 */
public class PredicateExpression extends AbstractExpression {

    /**
     * Null when the expression is a bare value (e.g. a function argument), which never holds.
     */
    private Predicate<String> predicate;

    @Override
    public boolean eval(String value) {
        // The null check comes first, so the functions run only when a predicate exists; otherwise
        // the result is false.
        return predicate != null && predicate.test(Invokers.invoke0(getFuncs(), value));
    }

    public void setPredicate(Predicate<String> predicate) {
        this.predicate = predicate;
    }
}
