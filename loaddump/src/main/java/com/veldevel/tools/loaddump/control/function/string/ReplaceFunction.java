/*
 * Replaces a search string inside a value, where both strings come from function chains: one chain
 * transforms the input, the other builds the search text, and a fixed replacement is substituted.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.function.SqlFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * Function <code>REPLACE</code> replaces the occurrences of the search string in the origin string with the
 * replacement. Return the replaced string.
 */
public class ReplaceFunction extends AbstractBuiltinFunction {

    /**
     * Substituted text; it defaults to empty, so matches are removed unless setReplacement is
     * called.
     */
    private String replacement = "";
    /**
     * Both chains are filled through their getters and run from the last index to the first.
     */
    private final List<SqlFunction> originFunc = new ArrayList<>();
    private final List<SqlFunction> searchFunc = new ArrayList<>();

    @Override
    public String getName() {
        return SqlFunctions.REPLACE.name();
    }

    @Override
    public String invoke(String... varargs) {
        if (varargs == null) {
            return null;
        }
        String originString = varargs[0];
        // The search chain starts from an empty string, so it has to produce the search text
        // itself.
        String searchString = "";
        // The origin chain starts from the input value, e.g. replace(upper(c), ...) upper-cases it.
        for (int i = originFunc.size() - 1; i >= 0; i--) {
            originString = originFunc.get(i).invoke(originString);
        }
        for (int i = searchFunc.size() - 1; i >= 0; i--) {
            searchString = searchFunc.get(i).invoke(searchString);
        }
        return replace(originString, searchString);
    }

    private String replace(String value, String searchString) {
        if (value == null || searchString == null || replacement == null) {
            return null;
        }
        if ("".equals(value)) {
            return value.replace(searchString, replacement);
        }
        // Returning early on an empty search keeps String.replace from inserting the replacement
        // between every character.
        if ("".equals(searchString)) {
            return value;
        }
        // A search of backslash-r or backslash-n (two characters) is treated as a regex, which
        // matches a real carriage return or line feed; e.g. "a\r\nb" searched with backslash-r and
        // replacement "" becomes "a\nb".
        if ("\\r".equals(searchString) || "\\n".equals(searchString)) {
            return value.replaceAll(searchString, replacement);
        }
        return value.replace(searchString, replacement);
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public List<SqlFunction> getOriginFunc() {
        return originFunc;
    }

    public List<SqlFunction> getSearchFunc() {
        return searchFunc;
    }

}
