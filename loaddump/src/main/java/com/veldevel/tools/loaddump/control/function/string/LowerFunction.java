/*
 * Provides one shared, stateless instance that lower-cases its first argument and returns null for
 * a null argument or a null argument array.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.util.Locale;

/**
 * Function <code>LOWER</code> should receive a string, return its lower-case form.
 */
public class LowerFunction extends AbstractBuiltinFunction {

    private static final LowerFunction SINGLETON = new LowerFunction();

    private LowerFunction() {

    }

    /**
     * Every caller receives the same object.
     */
    public static LowerFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.LOWER.name();
    }

    @Override
    public String invoke(String... varargs) {
        if (varargs == null || varargs[0] == null) {
            return null;
        }
        // Uses the JVM default locale, so results for locale-sensitive letters can differ between
        // hosts.
        return varargs[0].toLowerCase(Locale.getDefault());
    }

}
