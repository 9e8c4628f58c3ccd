/*
 * Enumerates collation identifiers, each paired with a numeric id, and resolves a collation from
 * either the id or a name. Both lookups use two maps built once in the static initializer. They
 * share one fallback: any key that is unknown, or that resolves to CS_TYPE_INVALID, yields
 * CS_TYPE_UTF8MB4_GENERAL_CI, so callers never receive null or the invalid entry.
 */
package com.veldevel.partition.calculator.enums;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

public enum ObCollationType {

    CS_TYPE_INVALID("CS_TYPE_INVALID", 0),
    CS_TYPE_GBK_CHINESE_CI("CS_TYPE_GBK_CHINESE_CI", 28),
    CS_TYPE_UTF8MB4_GENERAL_CI("CS_TYPE_UTF8MB4_GENERAL_CI", 45),
    CS_TYPE_UTF8MB4_BIN("CS_TYPE_UTF8MB4_BIN", 46),
    CS_TYPE_UTF16_GENERAL_CI("CS_TYPE_UTF16_GENERAL_CI", 54),
    CS_TYPE_UTF16_BIN("CS_TYPE_UTF16_BIN", 55),
    CS_TYPE_BINARY("CS_TYPE_BINARY", 63),
    CS_TYPE_GBK_BIN("CS_TYPE_GBK_BIN", 87),
    CS_TYPE_COLLATION_FREE("CS_TYPE_COLLATION_FREE", 100),
    CS_TYPE_UTF16_UNICODE_CI("CS_TYPE_UTF16_UNICODE_CI", 101),
    CS_TYPE_ANY("CS_TYPE_ANY", 125),
    CS_TYPE_UTF8MB4_UNICODE_CI("CS_TYPE_UTF8MB4_UNICODE_CI", 224),
    CS_TYPE_GB18030_CHINESE_CI("CS_TYPE_GB18030_CHINESE_CI", 248),
    CS_TYPE_GB18030_BIN("CS_TYPE_GB18030_BIN", 249),
    CS_TYPE_MAX("CS_TYPE_MAX", 250);

    private static final Map<Long, ObCollationType> INDEX_MAPPING;
    private static final Map<String, ObCollationType> NAME_MAPPING;

    private String name = "";
    private long index = -1L;

    static {
        // The maps are filled in declaration order with putIfAbsent, so if two constants ever
        // shared a name or id, the earlier one would keep the key.
        INDEX_MAPPING = new HashMap<>(6);
        NAME_MAPPING = new HashMap<>(6);
        ObCollationType[] obCollationTypes = ObCollationType.values();
        for (ObCollationType obCollationType : obCollationTypes) {
            NAME_MAPPING.putIfAbsent(obCollationType.getName(), obCollationType);
            INDEX_MAPPING.putIfAbsent(obCollationType.getIndex(), obCollationType);
        }
    }

    ObCollationType(String name, long index) {
        this.name = name;
        this.index = index;
    }

    public static ObCollationType getObCollationType(long index) {
        ObCollationType collationType = INDEX_MAPPING.getOrDefault(index, CS_TYPE_INVALID);
        // Example: id 0 finds CS_TYPE_INVALID, and id 999 finds nothing and defaults to it; both
        // then return CS_TYPE_UTF8MB4_GENERAL_CI, while id 46 returns CS_TYPE_UTF8MB4_BIN.
        return collationType == CS_TYPE_INVALID ? CS_TYPE_UTF8MB4_GENERAL_CI : collationType;
    }

    public static ObCollationType getObCollationType(@NonNull String name) {
        // Keys are the upper-case names, and the CS_TYPE_ prefix is tried when the name lacks it,
        // so "utf8mb4_bin" matches CS_TYPE_UTF8MB4_BIN.
        String upper = name.toUpperCase(Locale.getDefault());
        ObCollationType collationType = NAME_MAPPING.getOrDefault(upper,
            NAME_MAPPING.getOrDefault("CS_TYPE_" + upper, CS_TYPE_INVALID));
        // Asking for "invalid" or "CS_TYPE_INVALID" by name also ends here and returns the utf8mb4
        // general collation.
        return collationType == CS_TYPE_INVALID ? CS_TYPE_UTF8MB4_GENERAL_CI : collationType;
    }

    public String getName() {
        return name;
    }

    public long getIndex() {
        return index;
    }
}
