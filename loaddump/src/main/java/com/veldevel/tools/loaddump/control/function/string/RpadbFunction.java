/*
 * Fixes a string to a set byte length in the platform default charset: longer input is truncated
 * through ArrayUtils.truncateb, and any remaining gap is filled on the right with a one-byte pad
 * character.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.parser.SyntaxException;
import com.veldevel.tools.loaddump.utils.ArrayUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * Function <code>RPADB</code> pads the given string on the right with a single byte character up to <code>N</code>
 * bytes, truncating it when it is longer.
 */
public class RpadbFunction extends AbstractBuiltinFunction {

    private final int paddedLength;
    private final String padString;

    public RpadbFunction(int paddedLength) {
        this(paddedLength, " ");
    }

    public RpadbFunction(int paddedLength, String padString) {
        this.paddedLength = paddedLength;
        this.padString = padString;
    }

    @Override
    public String getName() {
        return SqlFunctions.RPADB.name();
    }

    @Override
    public String invoke(String... varargs) {
        // Null input or a length below 1 gives null.
        if (varargs == null || varargs[0] == null || paddedLength < 1) {
            return null;
        }
        String padString = this.padString;
        // An empty or null pad falls back to a space; any other pad must encode to exactly one
        // byte, otherwise a SyntaxException is thrown.
        if (StringUtils.isEmpty(padString)) {
            padString = " ";
        } else {
            if (padString.getBytes().length != 1) {
                throw new SyntaxException("The pad string must be a single byte character");
            }
        }
        int paddedSize = paddedLength - varargs[0].getBytes().length;
        if (paddedSize == 0) {
            return varargs[0];
        } else if (paddedSize < 0) {
            varargs[0] = ArrayUtils.truncateb(varargs[0], paddedLength, padString.charAt(0));
            // Truncation may leave fewer bytes than the target, so the remaining gap is recomputed
            // and padded; the shortened text is also stored back into the caller's argument array.
            paddedSize = paddedLength - varargs[0].getBytes().length;
            if (paddedSize == 0) {
                return varargs[0];
            }
        }
        StringBuilder sb = new StringBuilder(paddedLength);
        // Example: "ab" with length 5 gives "ab" followed by 3 pads, "ab   ".
        sb.append(varargs[0]);
        for (int i = 0; i < paddedSize; i++) {
            sb.append(padString);
        }
        return sb.toString();
    }

}
