package com.veldevel.tools.loaddump.common.model.datatype.parser;

import lombok.NonNull;

/**
 * Provides token parsing methods for data type processing
 *
 */
public interface DataTypeTokenVisitor {

    /**
     * Visitor name token
     *
     * @param token Token
     */
    void visitName(@NonNull DataTypeToken token);

    /**
     * Visitor bracket token
     *
     * @param token Token
     */
    void visitBrackets(@NonNull DataTypeToken token );

    /**
     * Visitor number token
     *
     * @param token Token
     */
    void visitNumber(@NonNull DataTypeToken token);

    /**
     * Visitor unknown type token
     *
     * @param token Token
     */
    void visitUnknown(@NonNull DataTypeToken token);
}
