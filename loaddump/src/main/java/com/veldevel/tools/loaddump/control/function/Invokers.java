/*
 * Applies a chain of SQL functions to one string value, passing each function's result to the
 * next.
 */
package com.veldevel.tools.loaddump.control.function;

import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sql function 调用辅助类
 *
 */
public final class Invokers {

    private static final Logger log = LoggerFactory.getLogger(Invokers.class);

    public static String invoke0(List<SqlFunction> funcs, String value) {
        if (CollectionUtils.isEmpty(funcs)) {
            return value;
        }

        // Invoke right recursive: for(right: left) {... }
        for (int i = funcs.size() - 1; i > -1; i--) {
            // Runs from the last function to the first, so a list [f, g] yields f(g(value)),
            // matching how nested calls are written.
            SqlFunction func = funcs.get(i);
            value = func.invoke(value);
        }
        return value;
    }
}
