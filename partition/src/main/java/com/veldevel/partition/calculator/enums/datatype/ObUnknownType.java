/*
 * Singleton group holding only code 26, so match is true for 26 and false for any other code.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * The server's unknown type.
 */
public final class ObUnknownType extends ObDataType {

    private static final ObUnknownType INSTANCE = new ObUnknownType();

    private ObUnknownType() {
        super(26);
    }

    public static ObUnknownType getInstance() {
        return INSTANCE;
    }
}
