package com.veldevel.tools.loaddump.common.model.datatype.parser;

/**
 * Data types token
 *
 */
public interface DataTypeToken {

    /**
     * Invalid type
     */
    int INVALID_TYPE = 0;

    /**
     * Name type
     */
    int NAME_TYPE = 1;

    /**
     * Parenthesis type "(" ")"
     */
    int BRACKETS_TYPE = 2;

    /**
     * Contains only numeric types
     */
    int NUMBER_TYPE = 3;

    /**
     * Gets the text content of token
     *
     * @return Text content
     */
    String getText();

    /**
     * Gets the starting character position of the token in the start rule
     *
     * @return Starting character position
     */
    int getStartIndex();


    /**
     * Gets the end character position of a rule
     *
     * @return End character position
     */
    int getStopIndex();

    /**
     * Gets the type of token, defined by own
     *
     * @return Token type
     * @see DataTypeToken#INVALID_TYPE
     * @see DataTypeToken#NAME_TYPE
     * @see DataTypeToken#BRACKETS_TYPE
     * @see DataTypeToken#NUMBER_TYPE
     */
    int getType();
}
