/*
 * Singleton group of the four character string codes 22, 23, 43 and 44: match(23) is true and
 * match(19) is false.
 */
package com.veldevel.partition.calculator.enums.datatype;

/**
 * varchar, char, nvarchar2 and nchar.
 */
public final class ObCharType extends ObDataType {

    private static final ObCharType INSTANCE = new ObCharType();

    private ObCharType() {
        super(22, 23, 43, 44);
    }

    public static ObCharType getInstance() {
        return INSTANCE;
    }
}
