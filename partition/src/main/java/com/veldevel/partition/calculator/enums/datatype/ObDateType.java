/*
 * Singleton group holding only code 19, so match is true for 19 and false for every other code.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * Date.
 */
public final class ObDateType extends ObDataType {

    private static final ObDateType INSTANCE = new ObDateType();

    private ObDateType() {
        super(19);
    }

    public static ObDateType getInstance() {
        return INSTANCE;
    }
}
