package com.veldevel.tools.loaddump.control.expression;

import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.List;

/**
 * 表达式接口，其子类用于对列表达式进行测试
 */
public interface Expression {

    /**
     * 表达式计算，判断表达式是否成立
     * @param value 输入的待测试值
     * @return 返回表达式是否成立
     */
    boolean eval(String value);

    /**
     * 多表达式计算: <br>
     *     - 当其中一个为 false 时，返回 false; 反之为 true; <br>
     *     - 该方法主要在两端的表达式为多个时才使用 <br>
     * @param exprs 多表达式列表
     * @param test 表达式任意测试值
     * @return 多表达式成立返回 true, 否则返回 false
     */
    default boolean eval(List<Expression> exprs, String test) {
        // A null or empty list counts as not holding, not as vacuously true.
        if (CollectionUtils.isEmpty(exprs)) {
            return false;
        }

        boolean flag = true;
        // Uses &= rather than &&, so every expression is evaluated even after one fails; any side
        // effects of later expressions still happen.
        for (Expression expr: exprs) {
            flag &= expr.eval(test);
        }
        return flag;
    }
}
