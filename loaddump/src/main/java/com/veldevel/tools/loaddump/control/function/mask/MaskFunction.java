/*
 * Replaces every character of one input string by a mask chosen from its class: upper-case letters
 * get upperMask, lower-case letters lowerMask, digits numMask, and anything else is kept as is.
 * invoke passes only its first argument to mask, and the masks are fixed at construction,
 * defaulting to "X", "x" and "n".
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
 * @see SqlFunctions#MASK
 */
public class MaskFunction extends AbstractBuiltinFunction {

    private final String upperMask;
    private final String lowerMask;
    private final String numMask;

    public MaskFunction() {
        this("X", "x", "n");
    }

    public MaskFunction(String upperMask) {
        this(upperMask, "x", "n");
    }

    public MaskFunction(String upperMask, String lowerMask) {
        this(upperMask, lowerMask, "n");
    }

    public MaskFunction(String upperMask, String lowerMask, String numMask) {
        this.upperMask = upperMask;
        this.lowerMask = lowerMask;
        this.numMask = numMask;
    }

    @Override
    public String getName() {
        return SqlFunctions.MASK.name();
    }

    @Override
    public String invoke(String... varargs) {
        return mask(varargs == null ? null : varargs[0]);
    }

    private String mask(String origin) {
        // Input that StringUtils.isEmpty reports as empty is returned unchanged.
        if (StringUtils.isEmpty(origin)) {
            return origin;
        }
        StringBuilder sb = new StringBuilder(origin.length());
        // Example: "Ab1-" gives "X", "x", "n" and the kept '-', so "Xxn-"; mask strings longer
        // than one character make the output longer than the input.
        for (char c : origin.toCharArray()) {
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
