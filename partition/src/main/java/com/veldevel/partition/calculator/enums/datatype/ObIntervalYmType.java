/*
 * Singleton group holding only code 40: match(40) is true, and match(41), the day-to-second
 * interval, is false.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * INTERVAL YEAR TO MONTH.
 */
public final class ObIntervalYmType extends ObDataType {

    private static final ObIntervalYmType INSTANCE = new ObIntervalYmType();

    private ObIntervalYmType() {
        super(40);
    }

    public static ObIntervalYmType getInstance() {
        return INSTANCE;
    }
}
