/*
 * Turns a decimal code point given as text into the string for that Unicode character.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

/**
 * Function <code>NCHR(number)</code> should receive a decimal number, return the variable value in Unicode format.
 */
public class NchrFunction extends AbstractBuiltinFunction {

    private static final NchrFunction SINGLETON = new NchrFunction();

    private NchrFunction() {

    }

    public static NchrFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.NCHR.name();
    }

    @Override
    public String invoke(String... varargs) {
        try {
            // Example: "65" gives "A", while "128512" lies above 0xFFFF and becomes a two-char
            // surrogate pair. Values outside the code point range make Character.toChars throw
            // IllegalArgumentException.
            return varargs[0] == null ? null : new String(Character.toChars(Integer.parseInt(varargs[0])));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Function `NCHR` should take an integer as its argument. Error: " + e.getMessage());
        }
    }

}
