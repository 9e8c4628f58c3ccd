/*
 * Fixes a string to a set character length: longer input is cut at the right end, and shorter
 * input is filled on the left by StringUtils.leftPad with the pad string.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * Function <code>LPAD</code> should receive a string and a pad string, pad the given string to <code>N</code> length.
 */
public class LpadFunction extends AbstractBuiltinFunction {

    /**
     * Target length in UTF-16 characters, fixed at construction.
     */
    private final int paddedLength;
    private String padString = " ";

    public LpadFunction(int paddedLength) {
        this(paddedLength, " ");
    }

    public LpadFunction(int paddedLength, String padString) {
        this.paddedLength = paddedLength;
        this.padString = padString;
    }

    @Override
    public String getName() {
        return SqlFunctions.LPAD.name();
    }

    @Override
    public String invoke(String... varargs) {
        if (varargs == null || varargs[0] == null) {
            return null;
        }
        return lpad(varargs[0]);
    }

    private String lpad(String value) {
        if (value == null) {
            return null;
        }
        int length = value.length();
        // An equal length also takes this branch and returns the whole string; e.g. "abcdef" with
        // length 4 gives "abcd", keeping the leftmost characters.
        if (paddedLength <= length) {
            return value.substring(0, paddedLength);
        }
        return StringUtils.leftPad(value, paddedLength, padString);
    }

    public void setPadString(String padString) {
        this.padString = padString;
    }

}
