package com.veldevel.partition.calculator.enums.datatype;

import java.util.Arrays;

/**
 * A group of the server's column type codes (part_key_type, part_range_type) that share one value
 * kind. Codes: 1-10 integers, 11-14 float and double, 15/16 decimal, 17 datetime, 18 timestamp,
 * 19 date, 20 time, 21 year, 22 varchar, 23 char, 26 unknown, 36/37/38 the Oracle-mode timestamps
 * with time zone, with local time zone and plain, 40/41 interval year to month and day to second,
 * 42 number float, 43 nvarchar2, 44 nchar.
 */
public abstract class ObDataType {

    private final int[] typeCodes;

    protected ObDataType(int... typeCodes) {
        // Keeps the array as passed. match scans it linearly.
        this.typeCodes = typeCodes;
    }

    public boolean match(int typeCode) {
        // A code listed in no group matches none of them, e.g. 26 unknown.
        return Arrays.stream(typeCodes).anyMatch(code -> code == typeCode);
    }
}
