package com.veldevel.tools.loaddump.control.predicate;

import com.veldevel.tools.loaddump.control.function.Invokers;
import com.veldevel.tools.loaddump.control.function.SqlFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * {@code x IS NULL}: x is its functions applied to the tested value.
 */
public class IsNullPredicate implements Predicate<String> {

    private final List<SqlFunction> predicate = new ArrayList<>();

    @Override
    public boolean test(String value) {
        // Only a null result matches; any string, even a blank one, gives false and is never
        // compared.
        return Invokers.invoke0(predicate, value) == null;
    }

    public List<SqlFunction> getPredicate() {
        return predicate;
    }
}
