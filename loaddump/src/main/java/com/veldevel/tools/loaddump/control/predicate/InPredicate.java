package com.veldevel.tools.loaddump.control.predicate;

import com.veldevel.tools.loaddump.control.function.Invokers;
import com.veldevel.tools.loaddump.control.function.SqlFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * {@code x IN (c1, c2, ...)}: x (its functions applied to the tested value) equals one of the constants. A null x
 * gives false.
 */
public class InPredicate implements Predicate<String> {

    private final List<SqlFunction> predicate = new ArrayList<>();
    private final List<SqlFunction> constantArgs = new ArrayList<>();

    @Override
    public boolean test(String value) {
        String x = Invokers.invoke0(predicate, value);
        return x != null && contains(x, value);
    }

    protected boolean contains(String x, String value) {
        for (SqlFunction constant : constantArgs) {
            // Plain string equality, unlike BinCompPredicate, so "1.0" does not match the constant
            // "1". Each constant is evaluated again per tested value, and a null constant never
            // matches.
            if (x.equals(constant.invoke(value))) {
                return true;
            }
        }
        return false;
    }

    public List<SqlFunction> getPredicate() {
        return predicate;
    }

    public List<SqlFunction> getConstantArgs() {
        return constantArgs;
    }
}
