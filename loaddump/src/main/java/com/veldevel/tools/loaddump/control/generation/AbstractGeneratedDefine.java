package com.veldevel.tools.loaddump.control.generation;

/**
 * Abstract class of generated defines, whose values are automatically generated.
 * For example: a auto increment sequence will return the next integral continuously.
 */
public abstract class AbstractGeneratedDefine {

    /**
     * Get the string representative value defined here.
     *
     * @return the string value of the define.
     */
    public abstract String getValue();

    /**
     * Get the type of this abstract generated define
     *
     * @return the type code, e.g. 1 is memory sequence, 2 is database sequence.
     */
    public abstract int getType();
}
