/*
 * Singleton group holding only code 38: match(38) is true, while 36 and 37 belong to the other
 * timestamp groups.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * Oracle-mode TIMESTAMP.
 */
public final class ObTimestampType extends ObDataType {

    private static final ObTimestampType INSTANCE = new ObTimestampType();

    private ObTimestampType() {
        super(38);
    }

    public static ObTimestampType getInstance() {
        return INSTANCE;
    }
}
