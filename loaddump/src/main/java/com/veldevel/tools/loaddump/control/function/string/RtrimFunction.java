package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.util.Arrays;

/**
 * Function <code>RTRIM</code> should receive a string and a trim string, remove the trailing characters of the given
 * string which are included in the trim string.
 */
public class RtrimFunction extends AbstractBuiltinFunction {

    private String trimString = " ";

    public RtrimFunction() {
        this(" ");
    }

    public RtrimFunction(String trimString) {
        this.trimString = trimString;
    }

    @Override
    public String getName() {
        return SqlFunctions.RTRIM.name();
    }

    @Override
    public String invoke(String... varargs) {
        return varargs == null ? null : rtrim(varargs[0]);
    }

    private String rtrim(String value) {
        if (value == null) {
            return null;
        }
        // A null trim string is replaced by a single space and the change is stored in the field.
        if (trimString == null) {
            trimString = " ";
        }
        char[] trimSet = trimString.toCharArray();
        // binary search below needs a sorted set
        Arrays.sort(trimSet);
        int endIndex = value.length();
        // The scan runs backward from the end and stops at the first character not in the set. If
        // every character matches, the result is an empty string.
        for (; endIndex > 0; endIndex--) {
            char key = value.charAt(endIndex - 1);
            if (Arrays.binarySearch(trimSet, key) < 0) {
                break;
            }
        }
        return value.substring(0, endIndex);
    }

    public void setTrimString(String trimString) {
        this.trimString = trimString;
    }
}
