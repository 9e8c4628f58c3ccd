/*
 * Declares definition building, which may reject unsupported grammar, and a helper that appends a
 * terminating semicolon when one is missing.
 */
package com.veldevel.tools.loaddump.schema.base;

import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.util.List;

/**
 * @description: Definer
 */

public interface IDefiner {

    List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException;

    default String terminate(CharSequence ch) {
        String text = String.valueOf(ch);
        // Whitespace is trimmed only for this check, so "x; " comes back unchanged while "x"
        // becomes "x;".
        if (text.trim().endsWith(";")) {
            return text;
        }
        return new StringBuilder(text).append(";").toString();
    }
}
