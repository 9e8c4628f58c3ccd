/*
 * Runs a field's value through a list of SqlFunction transformations and returns the final string.
 */
package com.veldevel.tools.loaddump.function;

import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Invokers {

    private static final Logger log = LoggerFactory.getLogger(Invokers.class);

    /**
     * 按倒序依次调用 <code>funcs</code> 中的函数，前一个函数的结果作为下一个函数的输入
     *
     * @param funcs 函数
     * @param value 字段原始值
     * @return 字段映射数值
     */
    public static String invoke0(List<SqlFunction> funcs, String value) {
        // An empty list, as CollectionUtils judges it, returns the input unchanged.
        if (CollectionUtils.isEmpty(funcs)) {
            return value;
        }
        // The loop runs backwards, so for [f, g] the result is f(g(value)).
        for (int i = funcs.size() - 1; i > -1; i--) {
            final SqlFunction func = funcs.get(i);
            value = func.invoke(value);
        }
        return value;
    }

}
