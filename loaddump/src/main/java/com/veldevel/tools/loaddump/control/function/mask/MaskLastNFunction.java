/*
 * Masks only the trailing characters of one input string: maskLastN copies the leading part
 * unchanged, then replaces each of the last lastN characters by upperMask, lowerMask or numMask
 * according to its character class, keeping other characters. invoke uses only its first argument.
 * The masks and count are fixed at construction, and shorter constructors use "X", "x", "n" and a
 * count of 0.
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
 * @see SqlFunctions#MASK_LAST_N_FUNCTION
 */
public class MaskLastNFunction extends AbstractBuiltinFunction {

    private final String upperMask;
    private final String lowerMask;
    private final String numMask;
    private final int lastN;

    public MaskLastNFunction() {
        this("X", "x", "n", 0);
    }

    public MaskLastNFunction(String upperMask) {
        this(upperMask, "x", "n", 0);
    }

    public MaskLastNFunction(String upperMask, String lowerMask) {
        this(upperMask, lowerMask, "n", 0);
    }

    public MaskLastNFunction(String upperMask, String lowerMask, String numMask) {
        this(upperMask, lowerMask, numMask, 0);
    }

    public MaskLastNFunction(String upperMask, String lowerMask, String numMask, int lastN) {
        this.upperMask = upperMask;
        this.lowerMask = lowerMask;
        this.numMask = numMask;
        this.lastN = lastN;
    }

    @Override
    public String getName() {
        return SqlFunctions.MASK_LAST_N_FUNCTION.name();
    }

    @Override
    public String invoke(String... varargs) {
        return maskLastN(varargs == null ? null : varargs[0]);
    }

    private String maskLastN(String origin) {
        // A count of zero or less returns the input unchanged, which covers every instance built
        // without an explicit count.
        if (StringUtils.isEmpty(origin) || lastN <= 0) {
            return origin;
        }

        StringBuilder sb = new StringBuilder(origin.length());
        // n is clamped so a count beyond the length masks everything and the copied prefix is
        // empty. Example: "Ab1-" with lastN 2 copies "Ab", then masks '1' to "n" and keeps '-',
        // giving "Abn-".
        int n = Math.min(lastN, origin.length());
        sb.append(origin, 0, origin.length() - n);
        for (int i = origin.length() - n; i < origin.length(); ++i) {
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
