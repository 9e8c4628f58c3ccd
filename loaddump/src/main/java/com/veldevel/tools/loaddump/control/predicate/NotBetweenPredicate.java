package com.veldevel.tools.loaddump.control.predicate;

/**
 * {@code x NOT BETWEEN low AND high}. A null operand gives false.
 */
public class NotBetweenPredicate extends BetweenPredicate {

    @Override
    public boolean test(String value) {
        Boolean within = within(value);
        // Not the negation of BetweenPredicate: a null operand is false for both.
        return within != null && !within;
    }
}
