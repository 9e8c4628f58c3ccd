package com.veldevel.partition.calculator.enums.datatype;

/**
 * Signed and unsigned integers of every width.
 */
public final class ObIntType extends ObDataType {

    private static final ObIntType INSTANCE = new ObIntType();

    private ObIntType() {
        // Codes 1 to 10, covering signed and unsigned.
        super(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
    }

    public static ObIntType getInstance() {
        return INSTANCE;
    }
}
