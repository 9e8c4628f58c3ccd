/*
 * Keeps the last lastN characters of one input string visible and masks everything before them by
 * character class: upper-case letters become upperMask, lower-case letters lowerMask, digits
 * numMask, and other characters are copied. invoke uses only its first argument. The masks and
 * count are fixed at construction, defaulting to "X", "x", "n" and 0.
 */
package com.veldevel.tools.loaddump.control.function.mask;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * 示例:
 * input: 123456
 * output: nnnn56
 *
 * @see SqlFunctions#MASK_SHOW_LAST_N_FUNCTION
 */
public class MaskShowLastNFunction extends AbstractBuiltinFunction {

    private final String upperMask;
    private final String lowerMask;
    private final String numMask;
    private final int lastN;

    public MaskShowLastNFunction() {
        this("X", "x", "n", 0);
    }

    public MaskShowLastNFunction(String upperMask) {
        this(upperMask, "x", "n", 0);
    }

    public MaskShowLastNFunction(String upperMask, String lowerMask) {
        this(upperMask, lowerMask, "n", 0);
    }

    public MaskShowLastNFunction(String upperMask, String lowerMask, String numMask) {
        this(upperMask, lowerMask, numMask, 0);
    }

    public MaskShowLastNFunction(String upperMask, String lowerMask, String numMask, int lastN) {
        this.upperMask = upperMask;
        this.lowerMask = lowerMask;
        this.numMask = numMask;
        this.lastN = lastN;
    }

    @Override
    public String getName() {
        return SqlFunctions.MASK_SHOW_LAST_N_FUNCTION.name();
    }

    @Override
    public String invoke(String... varargs) {
        return maskShowLastN(varargs == null ? null : varargs[0]);
    }

    private String maskShowLastN(String origin) {
        // Only a negative count returns the input untouched; a count of 0, the default, masks the
        // whole string.
        if (StringUtils.isEmpty(origin) || lastN < 0) {
            return origin;
        }
        StringBuilder sb = new StringBuilder(origin.length());
        // Clamping keeps origin.length() - n non-negative, so a count at or past the length masks
        // nothing. Example: "Ab1-" with lastN 2 masks "Ab" to "Xx" and appends "1-", giving
        // "Xx1-".
        int n = Math.min(lastN, origin.length());
        for (int i = 0; i < origin.length() - n; ++i) {
            char c = origin.charAt(i);
            if (Character.isUpperCase(c)) {
                sb.append(upperMask);
            } else if (Character.isLowerCase(c)) {
                sb.append(lowerMask);
            } else if (Character.isDigit(c)) {
                sb.append(numMask);
            } else {
                sb.append(c);
            }
        }
        return sb.append(origin.substring(origin.length() - n)).toString();
    }

}
