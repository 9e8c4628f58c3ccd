package com.veldevel.tools.loaddump.control.predicate;

/**
 * {@code x IS NOT NULL}
 */
public class IsNotNullPredicate extends IsNullPredicate {

    @Override
    public boolean test(String value) {
        // Plain negation, so a null x gives false and anything else true.
        return !super.test(value);
    }
}
