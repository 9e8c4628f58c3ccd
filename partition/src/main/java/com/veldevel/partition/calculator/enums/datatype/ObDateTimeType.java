package com.veldevel.partition.calculator.enums.datatype;

/**
 * Datetime (the Oracle-mode DATE too), MySQL-mode timestamp, time and year: all hashed and compared from their text.
 */
public final class ObDateTimeType extends ObDataType {

    private static final ObDateTimeType INSTANCE = new ObDateTimeType();

    private ObDateTimeType() {
        // 17 datetime, 18 timestamp, 20 time, 21 year. 19 date belongs to ObDateType.
        super(17, 18, 20, 21);
    }

    public static ObDateTimeType getInstance() {
        return INSTANCE;
    }
}
