/*
 * Tests a column value against IS TRUE or IS FALSE. eval first runs the attached functions over
 * the value, then applies the configured predicate as is for a "true" test value, or negated for
 * "false". Any other test value logs a warning and evaluates to false.
 */
package com.veldevel.tools.loaddump.control.expression;

import com.veldevel.tools.loaddump.control.function.Invokers;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Is 表达式，形如:<br>
 *   `col is true`, `is true` 是本表达式 <br>
 *     验证 检查测试值的 逻辑有效性(真/假)。 <br>
 *
 */
public class IsExpression extends AbstractExpression {

    private static final Logger log = LoggerFactory.getLogger(IsExpression.class);
    private String testValue;
    private Predicate<String> predicate;

    @Override
    public boolean eval(String value) {
        value = Invokers.invoke0(getFuncs(), value);
        // The test value is compared ignoring case, so "TRUE" and "False" are both accepted.
        if ("true".equalsIgnoreCase(getTestValue())) {
            return getPredicate().test(value);
        } else if ("false".equalsIgnoreCase(getTestValue())) {
            return getPredicate().negate().test(value);
        }
       log.warn("Unsupported expr: IS NOT? testValue: {}", getTestValue());
       return false;
    }

    public String getTestValue() {
        return testValue;
    }

    public void setTestValue(String testValue) {
        this.testValue = testValue;
    }

    public Predicate<String> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<String> predicate) {
        this.predicate = predicate;
    }
}
