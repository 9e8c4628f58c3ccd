/*
 * Keeps the first firstN characters of one input string visible and masks the rest by character
 * class: upper-case letters become upperMask, lower-case letters lowerMask, digits numMask, and
 * other characters are copied. invoke uses only its first argument. The masks and count are fixed
 * at construction, defaulting to "X", "x", "n" and 0.
 */
package com.veldevel.tools.loaddump.control.function.mask;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * 示例:
 * input: 123456
 * output: 12nnnn
 *
 * @see SqlFunctions#MASK_SHOW_FIRST_N_FUNCTION
 */
public class MaskShowFirstNFunction extends AbstractBuiltinFunction {

    private final String upperMask;
    private final String lowerMask;
    private final String numMask;
    private final int firstN;

    public MaskShowFirstNFunction() {
        this("X", "x", "n", 0);
    }

    public MaskShowFirstNFunction(String upperMask) {
        this(upperMask, "x", "n", 0);
    }

    public MaskShowFirstNFunction(String upperMask, String lowerMask) {
        this(upperMask, lowerMask, "n", 0);
    }

    public MaskShowFirstNFunction(String upperMask, String lowerMask, String numMask) {
        this(upperMask, lowerMask, numMask, 0);
    }

    public MaskShowFirstNFunction(String upperMask, String lowerMask, String numMask, int firstN) {
        this.upperMask = upperMask;
        this.lowerMask = lowerMask;
        this.numMask = numMask;
        this.firstN = firstN;
    }

    @Override
    public String getName() {
        return SqlFunctions.MASK_SHOW_FIRST_N_FUNCTION.name();
    }

    @Override
    public String invoke(String... varargs) {
        return maskShowFirstN(varargs == null ? null : varargs[0]);
    }

    private String maskShowFirstN(String origin) {
        // Unlike the mask-first variant, only a negative count skips masking; a count of 0, the
        // default, shows nothing and masks the whole string.
        if (StringUtils.isEmpty(origin) || firstN < 0) {
            return origin;
        }
        StringBuilder sb = new StringBuilder(origin.length());
        // Clamping keeps the visible prefix inside the input, so a count at or past the length
        // returns the input unchanged. Example: "Ab1-" with firstN 2 keeps "Ab", masks '1' to "n"
        // and keeps '-', giving "Abn-".
        int n = Math.min(firstN, origin.length());
        sb.append(origin, 0, n);
        for (int i = n; i < origin.length(); ++i) {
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
        return sb.toString();
    }

}
