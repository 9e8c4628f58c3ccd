/*
 * Fixes a string to a set character length: longer input keeps only its first characters, and
 * shorter input is filled on the right by StringUtils.rightPad with the pad string.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * Function <code>RPAD</code> should receive a string and a pad string, pad the given string to <code>N</code> length.
 */
public class RpadFunction extends AbstractBuiltinFunction {

    private final int paddedLength;
    /**
     * Both constructors overwrite the initial space, so a null passed there stays null until
     * setPadString is called.
     */
    private String padString = " ";

    public RpadFunction(int paddedLength) {
        this(paddedLength, " ");
    }

    public RpadFunction(int paddedLength, String padString) {
        this.paddedLength = paddedLength;
        this.padString = padString;
    }

    @Override
    public String getName() {
        return SqlFunctions.RPAD.name();
    }

    @Override
    public String invoke(String... varargs) {
        return varargs == null ? null : rpad(varargs[0]);
    }

    private String rpad(String value) {
        if (value == null) {
            return null;
        }
        int length = value.length();
        // An equal length also returns the whole string; e.g. "abcdef" with length 4 gives "abcd".
        if (paddedLength <= length) {
            return value.substring(0, paddedLength);
        }
        return StringUtils.rightPad(value, paddedLength, padString);
    }

    public int getPaddedLength() {
        return paddedLength;
    }

    public String getPadString() {
        return padString;
    }

    public void setPadString(String padString) {
        this.padString = padString;
    }

}
