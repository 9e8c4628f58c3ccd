/*
 * Renders the first argument as lowercase hexadecimal of its bytes in the platform default
 * charset, through one shared instance.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import org.apache.commons.codec.binary.Hex;

/**
 * Function <code>RAWTOHEX</code> should receive a string, return its corresponding HEX format.
 */
public class RawToHexFunction extends AbstractBuiltinFunction {

    private static final RawToHexFunction SINGLETON = new RawToHexFunction();

    private RawToHexFunction() {
    }

    public static RawToHexFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.RAW_TO_HEX.name();
    }

    @Override
    public String invoke(String... varargs) {
        // Example: "AB" encodes to bytes 0x41 and 0x42 and returns "4142"; each byte yields two
        // digits.
        return varargs[0] == null ? null : Hex.encodeHexString(varargs[0].getBytes());
    }

}
