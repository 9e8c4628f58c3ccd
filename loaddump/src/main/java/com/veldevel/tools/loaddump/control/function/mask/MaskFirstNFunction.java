/*
 * Masks only the leading characters of one input string: invoke passes its first argument to
 * maskFirstN, which replaces each of the first firstN characters by upperMask, lowerMask or
 * numMask according to its character class, copying other characters and the rest of the string
 * unchanged. The masks and count are fixed at construction, and shorter constructors fill in "X",
 * "x", "n" and a count of 0.
 */
package com.veldevel.tools.loaddump.control.function.mask;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * 示例:
 * input: 123456
 * output: nnnnnn
 *
 * @see SqlFunctions#MASK_FIRST_N_FUNCTION
 */
public class MaskFirstNFunction extends AbstractBuiltinFunction {

    private final String upperMask;
    private final String lowerMask;
    private final String numMask;
    private final int firstN;

    public MaskFirstNFunction() {
        this("X", "x", "n", 0);
    }

    public MaskFirstNFunction(String upperMask) {
        this(upperMask, "x", "n", 0);
    }

    public MaskFirstNFunction(String upperMask, String lowerMask) {
        this(upperMask, lowerMask, "n", 0);
    }

    public MaskFirstNFunction(String upperMask, String lowerMask, String numMask) {
        this(upperMask, lowerMask, numMask, 0);
    }

    public MaskFirstNFunction(String upperMask, String lowerMask, String numMask, int firstN) {
        this.upperMask = upperMask;
        this.lowerMask = lowerMask;
        this.numMask = numMask;
        this.firstN = firstN;
    }

    @Override
    public String getName() {
        return SqlFunctions.MASK_FIRST_N_FUNCTION.name();
    }

    @Override
    public String invoke(String... varargs) {
        return maskFirstN(varargs == null ? null : varargs[0]);
    }

    private String maskFirstN(String origin) {
        // A count of zero or less returns the input unchanged, so every instance built without an
        // explicit count leaves values as they are.
        if (StringUtils.isEmpty(origin) || firstN <= 0) {
            return origin;
        }
        StringBuilder sb = new StringBuilder(origin.length());
        // Clamping lets a count beyond the length mask the whole string, and substring(n) then
        // appends nothing. Example: "Ab1-" with firstN 2 gives "Xx" plus "1-", so "Xx1-".
        int n = Math.min(firstN, origin.length());
        for (int i = 0; i < n; ++i) {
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
        return sb.append(origin.substring(n)).toString();
    }

}
