/*
 * Returns the character count of the first argument as decimal text, or null for null input.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

/**
 * Function <code>LENGTH</code> should receive a string, return its length.
 */
public class LengthFunction extends AbstractBuiltinFunction {

    /**
     * When true, an empty string is treated like null and yields null instead of "0".
     */
    private boolean isOracle;

    public LengthFunction() {
        this(false);
    }

    public LengthFunction(boolean isOracle) {
        this.isOracle = isOracle;
    }

    @Override
    public String getName() {
        return SqlFunctions.LENGTH.name();
    }

    @Override
    public String invoke(String... varargs) {
        if (varargs == null || varargs[0] == null) {
            return null;
        }
        if (isOracle && varargs[0].length() == 0) {
            return null;
        }
        // Counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts as
        // 2.
        return String.valueOf(varargs[0].length());
    }

}
