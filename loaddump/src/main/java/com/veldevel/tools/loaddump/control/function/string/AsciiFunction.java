package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

/**
 * Function <code>ASCII</code> should receive a string, return the code point of the first character of the given
 * string.
 */
public class AsciiFunction extends AbstractBuiltinFunction {

    /**
     * One shared instance is enough because the function keeps no state.
     */
    private static final AsciiFunction SINGLETON = new AsciiFunction();

    private AsciiFunction() {

    }

    public static AsciiFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.ASCII.name();
    }

    @Override
    public String invoke(String... varargs) {
        // A null argument yields null; an empty string throws StringIndexOutOfBoundsException. A
        // surrogate pair yields the full code point, e.g. "😀" gives 128512, not the high
        // surrogate.
        return varargs[0] == null ? null : String.valueOf(Character.codePointAt(varargs[0], 0));
    }

}
