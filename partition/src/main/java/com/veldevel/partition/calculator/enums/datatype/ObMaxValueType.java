/*
 * Singleton group built with no codes, so match returns false for every code and the group is told
 * apart only by identity.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * The MAXVALUE bound: no column type.
 */
public final class ObMaxValueType extends ObDataType {

    private static final ObMaxValueType INSTANCE = new ObMaxValueType();

    private ObMaxValueType() {
        super();
    }

    public static ObMaxValueType getInstance() {
        return INSTANCE;
    }
}
