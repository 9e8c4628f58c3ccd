package com.veldevel.partition.calculator.model;

/**
 * Table kinds by the server's table_type code; a null or unknown code is UNKNOWN.
 */
public enum ObTableTypeEnum {

    SYSTEM_TABLE(0),
    SYSTEM_VIEW(1),
    VIRTUAL_TABLE(2),
    USER_TABLE(3),
    USER_VIEW(4),
    USER_INDEX(5),
    TMP_TABLE(6),
    MATERIALIZED_VIEW(7),
    UNKNOWN(-1);

    private final int index;

    ObTableTypeEnum(int index) {
        this.index = index;
    }

    public static ObTableTypeEnum getObTableTypeEnum(Integer index) {
        for (ObTableTypeEnum type : values()) {
            // The null check comes first, so a null index is never unboxed. Null, -1 and unlisted
            // codes all end at UNKNOWN.
            if (index != null && type.index == index) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
