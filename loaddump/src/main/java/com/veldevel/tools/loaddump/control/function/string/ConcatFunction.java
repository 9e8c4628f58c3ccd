/*
 * Joins two values derived from the same input: each of two function chains transforms the first
 * argument, and the two results are concatenated, with a null side treated as empty.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.function.SqlFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * Function <code>CONCAT</code> should receive more strings, return joined string.
 */
public class ConcatFunction extends AbstractBuiltinFunction {

    /**
     * Chain for the left part; entries run from the last index to the first, each fed the previous
     * output, so the last element acts as the innermost call.
     */
    private List<SqlFunction> func1 = new ArrayList<>();
    private List<SqlFunction> func2 = new ArrayList<>();

    @Override
    public String getName() {
        return SqlFunctions.CONCAT.name();
    }

    @Override
    public String invoke(String... varargs) {
        String char1 = varargs == null ? null : varargs[0];
        String char2 = char1;
        for (int i = func1.size() - 1; i > -1; i--) {
            char1 = func1.get(i).invoke(char1);
        }
        for (int i = func2.size() - 1; i > -1; i--) {
            char2 = func2.get(i).invoke(char2);
        }
        // The result is null only when both sides are null; e.g. input "ab" with func1 empty and
        // func2 holding ReverseFunction gives "ab" + "ba" = "abba".
        if (char1 == null && char2 == null) {
            return null;
        }
        return (char1 == null ? "" : char1) + (char2 == null ? "" : char2);
    }

    public List<SqlFunction> getFunc1() {
        return func1;
    }

    public void setFunc1(List<SqlFunction> func1) {
        this.func1 = func1;
    }

    public List<SqlFunction> getFunc2() {
        return func2;
    }

    public void setFunc2(List<SqlFunction> func2) {
        this.func2 = func2;
    }

}
