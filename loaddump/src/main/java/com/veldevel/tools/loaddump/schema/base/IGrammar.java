/*
 * Contract for producing statement text in a mutable builder, with unsupported grammar signalled
 * by an exception.
 */
package com.veldevel.tools.loaddump.schema.base;

import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;

/**
 * @description: Grammar
 */
public interface IGrammar {

    StringBuilder buildGrammar() throws UnsupportedGrammarException;
}
