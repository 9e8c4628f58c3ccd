/*
 * Inverts IsExpression's result, so an unsupported test value yields true.
 */
package com.veldevel.tools.loaddump.control.expression;

/**
 * @see IsExpression
 *
 */
public class IsNotExpression extends IsExpression {

    @Override
    public boolean eval(String value) {
        return !super.eval(value);
    }
}
