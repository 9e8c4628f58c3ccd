/*
 * Singleton group of codes 11 to 16 and 42: match(15) is true, while the integer codes 1 to 10
 * give false.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * Float, double, decimal and number.
 */
public final class ObNumberType extends ObDataType {

    private static final ObNumberType INSTANCE = new ObNumberType();

    private ObNumberType() {
        super(11, 12, 13, 14, 15, 16, 42);
    }

    public static ObNumberType getInstance() {
        return INSTANCE;
    }
}
