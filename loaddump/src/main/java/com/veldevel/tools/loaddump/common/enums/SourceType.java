/*
 * Lists the supported read sources, currently only HIVE, and answers case-insensitive name checks
 * on them.
 */
package com.veldevel.tools.loaddump.common.enums;

import java.util.Arrays;

/**
 * 读取数据所需的数据源
 */
public enum SourceType {

    HIVE,
    ;

    public static boolean supports(String sourceType) {
        return Arrays.stream(SourceType.values()).anyMatch(e -> e.name().equalsIgnoreCase(sourceType));
    }

    public static boolean supportsDirNameAsPartitionValue(String sourceType) {
        // A null sourceType returns false, because equalsIgnoreCase is called on the constant's
        // name.
        return HIVE.name().equalsIgnoreCase(sourceType);
    }

}
