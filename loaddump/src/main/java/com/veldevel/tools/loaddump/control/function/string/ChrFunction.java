/*
 * Maps an integer given as text to a one-character string, reducing it modulo 256 first so that
 * larger codes wrap into the low range.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

/**
 * Function <code>CHR</code> should receive a decimal number, return the variable value in byte format.
 */
public class ChrFunction extends AbstractBuiltinFunction {

    private static final ChrFunction SINGLETON = new ChrFunction();

    private ChrFunction() {

    }

    public static ChrFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.CHR.name();
    }

    @Override
    public String invoke(String... varargs) {
        try {
            // Example: "321" parses to 321, 321 % 256 is 65, and the cast gives "A"; a null
            // argument gives null.
            return varargs[0] == null ? null : String.valueOf((char) (Integer.parseInt(varargs[0]) % 256));
        } catch (NumberFormatException e) {
            // A parse failure is rethrown as IllegalArgumentException carrying the parser's
            // message.
            throw new IllegalArgumentException(
                    "Function `CHR` should take an integer as its argument. Error: " + e.getMessage());
        }
    }

}
