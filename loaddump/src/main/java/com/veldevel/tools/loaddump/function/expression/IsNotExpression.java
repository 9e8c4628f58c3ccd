/*
 * Inverts IsExpression, so an unsupported testValue yields true.
 */
package com.veldevel.tools.loaddump.function.expression;

public class IsNotExpression extends IsExpression {

    @Override
    public boolean eval(String value) {
        return !super.eval(value);
    }

}
