/*
 * Fixes a string to a set byte length in the platform default charset: longer input is truncated
 * through ArrayUtils.truncateb, and any remaining gap is filled on the left with a one-byte pad
 * character.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.parser.SyntaxException;
import com.veldevel.tools.loaddump.utils.ArrayUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * Function <code>LPADB</code> pads the given string on the left with a single byte character up to <code>N</code>
 * bytes, truncating it when it is longer.
 */
public class LpadbFunction extends AbstractBuiltinFunction {

    private final int paddedLength;
    private final String padString;

    public LpadbFunction(int paddedLength) {
        this(paddedLength, " ");
    }

    public LpadbFunction(int paddedLength, String padString) {
        this.paddedLength = paddedLength;
        this.padString = padString;
    }

    @Override
    public String getName() {
        return SqlFunctions.LPADB.name();
    }

    @Override
    public String invoke(String... varargs) {
        // A length below 1 yields null, as does a null argument.
        if (varargs == null || varargs[0] == null || paddedLength < 1) {
            return null;
        }
        String padString = this.padString;
        // An empty or null pad falls back to a space; a pad that encodes to more than one byte is
        // rejected with a SyntaxException.
        if (StringUtils.isEmpty(padString)) {
            padString = " ";
        } else {
            if (padString.getBytes().length > 1) {
                throw new SyntaxException("The pad string must be a single byte character");
            }
        }
        // Example: "ab" with length 5 is 2 bytes, so 3 pads are added, giving "   ab".
        int paddedSize = paddedLength - varargs[0].getBytes().length;
        if (paddedSize == 0) {
            return varargs[0];
        } else if (paddedSize < 0) {
            varargs[0] = ArrayUtils.truncateb(varargs[0], paddedLength, padString.charAt(0));
            // The truncated value may still be shorter than the target, so the gap is recomputed
            // and filled by the loop below; the truncated text is also written back into the
            // caller's argument array.
            paddedSize = paddedLength - varargs[0].getBytes().length;
            if (paddedSize == 0) {
                return varargs[0];
            }
        }
        StringBuilder sb = new StringBuilder(paddedLength);
        for (int i = 0; i < paddedSize; i++) {
            sb.append(padString);
        }
        return sb.append(varargs[0]).toString();
    }

}
