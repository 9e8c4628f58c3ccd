package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.util.Arrays;

/**
 * Function <code>LTRIM</code> should receive a string and a trim string, remove the leading characters of the given
 * string which are included in the trim string.
 */
public class LtrimFunction extends AbstractBuiltinFunction {

    private String trimString = " ";

    public LtrimFunction() {
        this(" ");
    }

    public LtrimFunction(String trimString) {
        this.trimString = trimString;
    }

    @Override
    public String getName() {
        return SqlFunctions.LTRIM.name();
    }

    @Override
    public String invoke(String... varargs) {
        if (varargs == null || varargs[0] == null) {
            return null;
        }
        return ltrim(varargs[0]);
    }

    private String ltrim(String value) {
        if (value == null) {
            return value;
        }
        // A null trim string is replaced by a single space and the change is stored in the field.
        if (trimString == null) {
            trimString = " ";
        }
        // Characters are matched one by one rather than as a substring, so "xy" strips any leading
        // run of 'x' or 'y' in any order.
        char[] trimSet = trimString.toCharArray();
        // binary search below needs a sorted set
        Arrays.sort(trimSet);
        int beginIndex = 0;
        int length = value.length();
        // The scan stops at the first character not in the set. If every character is in the set,
        // the result is an empty string.
        for (; beginIndex < length; beginIndex++) {
            char key = value.charAt(beginIndex);
            if (Arrays.binarySearch(trimSet, key) < 0) {
                break;
            }
        }
        return value.substring(beginIndex);
    }

    public void setTrimString(String trimString) {
        this.trimString = trimString;
    }
}
