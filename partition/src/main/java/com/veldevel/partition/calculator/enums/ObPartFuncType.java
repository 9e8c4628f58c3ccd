package com.veldevel.partition.calculator.enums;

import lombok.NonNull;

/**
 * A common view over two numbering schemes for partition functions, chosen by whether the server
 * is version 4 or later.
 */
public interface ObPartFuncType {

    /**
     * Get the partition function type object
     *
     * @param index           the index of the type
     * @param isSubsequentV4  it is subsequent of the version 4 or not
     * @return                return the [[ObPartFuncTypeV4]] when TRUE or [[ObPartFuncTypeOld]] when FALSE
     */
    static ObPartFuncType getObPartFuncType(long index, boolean isSubsequentV4) {
        // The V4 lookup returns null for an unknown index or name, so the result may be null.
        return isSubsequentV4 ? ObPartFuncTypeV4.getObPartFuncType(index) : ObPartFuncTypeOld.getObPartFuncType(index);
    }

    /**
     * Get the partition function type object
     *
     * @param name            the name of the type
     * @param isSubsequentV4  it is subsequent of the version 4 or not
     * @return                return the [[ObPartFuncTypeV4]] when TRUE or [[ObPartFuncTypeOld]] when FALSE
     */
    static ObPartFuncType getObPartFuncType(@NonNull String name, boolean isSubsequentV4) {
        return isSubsequentV4 ? ObPartFuncTypeV4.getObPartFuncType(name) : ObPartFuncTypeOld.getObPartFuncType(name);
    }

    boolean isRangePart();
    boolean isHashPart();
    boolean isKeyPart();
    boolean isListPart();
}
