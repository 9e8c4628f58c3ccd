/*
 * Gives expressions a shared, settable list of SqlFunction objects that subclasses apply to a
 * value before testing it.
 */
package com.veldevel.tools.loaddump.function.expression;

import com.veldevel.tools.loaddump.function.SqlFunction;

import java.util.List;

public abstract class AbstractExpression implements Expression {

    protected List<SqlFunction> funcs;

    public List<SqlFunction> getFuncs() {
        return funcs;
    }

    public void setFuncs(List<SqlFunction> funcs) {
        this.funcs = funcs;
    }

}
