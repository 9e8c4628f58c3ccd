package com.veldevel.tools.loaddump.control.generation;

/**
 * Constant value of a column, declared by {@code constant('v')}: the column reads no input field.
 */
public class Constant extends AbstractGeneratedDefine {

    private final String value;

    public Constant(String value) {
        // The value is kept as given, null included. Unlike a memory sequence, getValue returns it
        // unchanged on every call.
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public int getType() {
        // type: 3 constant (1 memory sequence, 2 database sequence)
        return 3;
    }
}
