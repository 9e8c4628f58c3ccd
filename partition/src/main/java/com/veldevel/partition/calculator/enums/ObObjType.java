/*
 * Maps the object type categories used by the partition calculator to the ObDataType handler
 * obtained from each category's getInstance. It also resolves a numeric data type code to its
 * category. Resolution asks each handler's match in turn, so the category a code lands in is
 * decided by the handlers, not by this enum.
 */
package com.veldevel.partition.calculator.enums;

import com.veldevel.partition.calculator.enums.datatype.ObCharType;
import com.veldevel.partition.calculator.enums.datatype.ObDataType;
import com.veldevel.partition.calculator.enums.datatype.ObDateTimeType;
import com.veldevel.partition.calculator.enums.datatype.ObDateType;
import com.veldevel.partition.calculator.enums.datatype.ObIntType;
import com.veldevel.partition.calculator.enums.datatype.ObIntervalDsType;
import com.veldevel.partition.calculator.enums.datatype.ObIntervalYmType;
import com.veldevel.partition.calculator.enums.datatype.ObMaxValueType;
import com.veldevel.partition.calculator.enums.datatype.ObNumberType;
import com.veldevel.partition.calculator.enums.datatype.ObTimestampLtzType;
import com.veldevel.partition.calculator.enums.datatype.ObTimestampType;
import com.veldevel.partition.calculator.enums.datatype.ObTimestampTzType;
import com.veldevel.partition.calculator.enums.datatype.ObUnknownType;

public enum ObObjType {

    LONG("LONG", ObIntType.getInstance()),
    DATE("DATE", ObDateType.getInstance()),
    STRING("STRING", ObCharType.getInstance()),
    NUMBER("NUMBER", ObNumberType.getInstance()),
    DATETIME("DATETIME", ObDateTimeType.getInstance()),
    TIMESTAMP("TIMESTAMP", ObTimestampType.getInstance()),
    TIMESTAMPTZ("TIMESTAMPTZ", ObTimestampTzType.getInstance()),
    TIMESTAMPLTZ("TIMESTAMPLTZ", ObTimestampLtzType.getInstance()),
    INTERVALYM("INTERVALYM", ObIntervalYmType.getInstance()),
    INTERVALDS("INTERVALDS", ObIntervalDsType.getInstance()),
    MAXVALUE("MAXVALUE", ObMaxValueType.getInstance()),
    UNKNOWN("UNKNOWN", ObUnknownType.getInstance());

    /**
     * Display name, identical to the constant name for every entry.
     */
    private final String name;

    private final ObDataType obDataType;

    ObObjType(String name, ObDataType obDataType) {
        this.name = name;
        this.obDataType = obDataType;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose handler matches, so
     * if two handlers accept the same code the earlier constant wins; reordering the constants can
     * change results. Codes matched by no handler yield UNKNOWN, never null.
     */
    public static ObObjType getObObjType(int dataType) {
        for (ObObjType obObjType : ObObjType.values()) {
            if (obObjType.getObDataType().match(dataType)) {
                return obObjType;
            }
        }
        return UNKNOWN;
    }

    public String getName() {
        return name;
    }

    public ObDataType getObDataType() {
        return obDataType;
    }
}
