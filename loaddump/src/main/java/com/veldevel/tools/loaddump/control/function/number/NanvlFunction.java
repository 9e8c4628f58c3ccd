/*
 * Replaces a NaN input with a replacement fixed at construction. The first argument is compared
 * with "NaN" case-insensitively, so "nan" also matches. A null element passes through unchanged,
 * because equalsIgnoreCase(null) is false. A null argument array gives null.
 */
package com.veldevel.tools.loaddump.control.function.number;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;

/**
 * Function <code>NANVL(n, replacement)</code> returns the replacement when the input is NaN, otherwise the input.
 */
public class NanvlFunction extends AbstractBuiltinFunction {

    private final String replacement;

    public NanvlFunction(String replacement) {
        this.replacement = replacement;
    }

    @Override
    public String getName() {
        return SqlFunctions.NANVL.name();
    }

    @Override
    public String invoke(String... varargs) {
        if (varargs == null) {
            return null;
        }
        return "NaN".equalsIgnoreCase(varargs[0]) ? replacement : varargs[0];
    }
}
