/*
 * Singleton group holding only code 36: match(36) is true, while 37 and 38 go to the local-zone
 * and plain groups.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * Oracle-mode TIMESTAMP WITH TIME ZONE.
 */
public final class ObTimestampTzType extends ObDataType {

    private static final ObTimestampTzType INSTANCE = new ObTimestampTzType();

    private ObTimestampTzType() {
        super(36);
    }

    public static ObTimestampTzType getInstance() {
        return INSTANCE;
    }
}
