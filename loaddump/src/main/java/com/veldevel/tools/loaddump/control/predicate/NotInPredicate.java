package com.veldevel.tools.loaddump.control.predicate;

import com.veldevel.tools.loaddump.control.function.Invokers;

/**
 * {@code x NOT IN (c1, c2, ...)}: x equals none of the constants. A null x gives false.
 */
public class NotInPredicate extends InPredicate {

    @Override
    public boolean test(String value) {
        String x = Invokers.invoke0(getPredicate(), value);
        // For a null x both IN and NOT IN give false, so this is not the negation of IN.
        return x != null && !contains(x, value);
    }
}
