/*
 * Tests a value against a predicate after first passing it through the inherited function list
 * with Invokers.invoke0. testValue, compared case-insensitively, sets the direction: "true"
 * returns the predicate's result and "false" its negation. Any other value, including null, logs a
 * warning and yields false.
 */
package com.veldevel.tools.loaddump.function.expression;

import com.veldevel.tools.loaddump.function.Invokers;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsExpression extends AbstractExpression {

    private static final Logger log = LoggerFactory.getLogger(IsExpression.class);

    private String testValue;
    private Predicate<String> predicate;

    @Override
    public boolean eval(String value) {
        // The predicate sees the transformed value, not the raw input.
        value = Invokers.invoke0(getFuncs(), value);
        if ("true".equalsIgnoreCase(getTestValue())) {
            return getPredicate().test(value);
        } else if ("false".equalsIgnoreCase(getTestValue())) {
            return getPredicate().negate().test(value);
        } else {
            log.warn("Unsupported expr: IS NOT? testValue: {}", getTestValue());
        }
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
