/*
 * Singleton group holding only code 41: match(41) is true, and match(40), the year-to-month
 * interval, is false.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * INTERVAL DAY TO SECOND.
 */
public final class ObIntervalDsType extends ObDataType {

    private static final ObIntervalDsType INSTANCE = new ObIntervalDsType();

    private ObIntervalDsType() {
        super(41);
    }

    public static ObIntervalDsType getInstance() {
        return INSTANCE;
    }
}
