package com.veldevel.tools.loaddump.control.expression;

import com.veldevel.tools.loaddump.control.function.SqlFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * 表达式基类，最终计算该类时，是先计算 {@code funcs} 列表中的 sql function
 *
 */
public abstract class AbstractExpression implements Expression {

    // 需要先计算该 funcs 表达式
    protected List<SqlFunction> funcs = new ArrayList<>();

    /**
     * Empty until functions are added; Invokers.invoke0 then passes the value through unchanged.
     */
    public List<SqlFunction> getFuncs() {
        return funcs;
    }

    public void setFuncs(List<SqlFunction> funcs) {
        this.funcs = funcs;
    }
}
