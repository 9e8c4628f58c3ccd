/*
 * Singleton group holding only code 37: match(37) is true, while 36 and 38, the other timestamp
 * kinds, give false.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * Oracle-mode TIMESTAMP WITH LOCAL TIME ZONE.
 */
public final class ObTimestampLtzType extends ObDataType {

    private static final ObTimestampLtzType INSTANCE = new ObTimestampLtzType();

    private ObTimestampLtzType() {
        super(37);
    }

    public static ObTimestampLtzType getInstance() {
        return INSTANCE;
    }
}
