/*
 * Declares a boolean test on a string, plus a default helper that combines a list of such tests
 * with AND.
 */
package com.veldevel.tools.loaddump.function.expression;

import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.List;

public interface Expression {

    boolean eval(String value);

    default boolean eval(List<Expression> exprs, String value) {
        // An empty list yields false, and &= runs every expression without short-circuiting.
        if (CollectionUtils.isEmpty(exprs)) {
            return false;
        }
        boolean flag = true;
        for (Expression expr : exprs) {
            flag &= expr.eval(value);
        }
        return flag;
    }

}
