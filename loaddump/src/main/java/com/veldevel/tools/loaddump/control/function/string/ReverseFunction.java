/*
 * Returns the first argument's characters in reverse order through one shared instance, with null
 * for null input or a null argument array.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

/**
 * Function <code>REVERSE</code> should receive a string, reverse it, and return the reversed value.
 */
public class ReverseFunction extends AbstractBuiltinFunction {

    private static final ReverseFunction SINGLETON = new ReverseFunction();

    private ReverseFunction() {

    }

    public static ReverseFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.REVERSE.name();
    }

    @Override
    public String invoke(String... varargs) {
        return varargs == null ? null : this.reverse(varargs[0]);
    }

    private String reverse(String origin) {
        // StringBuilder.reverse keeps surrogate pairs together, so supplementary characters
        // survive; "abc" becomes "cba".
        return origin == null ? null : new StringBuilder(origin).reverse().toString();
    }

}
