/*
 * Evaluates three function lists on the tested value: the operand and the two bounds. within
 * returns null when any of them is null, so callers can tell an unknown result from an
 * out-of-range one; test turns that null into false. Each bound is compared on its own through
 * BinCompPredicate.compare. E.g. "5" between "1" and "10" holds because all three parse as
 * numbers, though "5" sorts after "10" as a string. The three lists are filled through the getters
 * after construction.
 */
package com.veldevel.tools.loaddump.control.predicate;

import com.veldevel.tools.loaddump.control.function.Invokers;
import com.veldevel.tools.loaddump.control.function.SqlFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * {@code x BETWEEN low AND high}, bounds included, compared as {@link BinCompPredicate} does. A null operand gives
 * false.
 */
public class BetweenPredicate implements Predicate<String> {

    private final List<SqlFunction> predicate = new ArrayList<>();
    private final List<SqlFunction> lowerArgs = new ArrayList<>();
    private final List<SqlFunction> upperArgs = new ArrayList<>();

    @Override
    public boolean test(String value) {
        Boolean within = within(value);
        return within != null && within;
    }

    /**
     * @return null when an operand is null
     */
    protected Boolean within(String value) {
        // All three lists run on the same input value, so a bound may be a constant function or
        // another expression of the tested value.
        String x = Invokers.invoke0(predicate, value);
        String lower = Invokers.invoke0(lowerArgs, value);
        String upper = Invokers.invoke0(upperArgs, value);
        if (x == null || lower == null || upper == null) {
            return null;
        }
        return BinCompPredicate.compare(x, lower) >= 0 && BinCompPredicate.compare(x, upper) <= 0;
    }

    public List<SqlFunction> getPredicate() {
        return predicate;
    }

    public List<SqlFunction> getLowerArgs() {
        return lowerArgs;
    }

    public List<SqlFunction> getUpperArgs() {
        return upperArgs;
    }
}
