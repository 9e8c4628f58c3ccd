/*
 * Lists partition function kinds with numeric ids and classifies each kind as range, hash, key or
 * list. Index and name lookups are backed by maps built once at class load.
 * ObPartFuncType.getObPartFuncType routes here when isSubsequentV4 is true. Unlike the collation
 * and level lookups, unknown ids or names return null, so callers must check the result.
 */
package com.veldevel.partition.calculator.enums;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

public enum ObPartFuncTypeV4 implements ObPartFuncType {

    HASH("HASH", 0),
    KEY("KEY", 1),
    KEY_IMPLICIT("KEY_IMPLICIT", 2),
    RANGE("RANGE", 3),
    RANGE_COLUMNS("RANGE_COLUMNS", 4),
    LIST("LIST", 5),
    LIST_COLUMNS("LIST_COLUMNS", 6),
    INTERVAL("INTERVAL", 7),
    MAX("MAX", 8);

    private static final Map<Long, ObPartFuncTypeV4> INDEX_MAPPING;
    private static final Map<String, ObPartFuncTypeV4> NAME_MAPPING;

    private String name = "";
    private long index = -1L;

    static {
        INDEX_MAPPING = new HashMap<>(9);
        NAME_MAPPING = new HashMap<>(9);
        for (ObPartFuncTypeV4 obPartFuncTyp : ObPartFuncTypeV4.values()) {
            NAME_MAPPING.putIfAbsent(obPartFuncTyp.getName(), obPartFuncTyp);
            INDEX_MAPPING.putIfAbsent(obPartFuncTyp.getIndex(), obPartFuncTyp);
        }
    }

    ObPartFuncTypeV4(String name, long index) {
        this.name = name;
        this.index = index;
    }

    public static ObPartFuncTypeV4 getObPartFuncType(long index) {
        return INDEX_MAPPING.getOrDefault(index, null);
    }

    public static ObPartFuncTypeV4 getObPartFuncType(@NonNull String name) {
        // The name is matched exactly after upper-casing; "range_columns" finds RANGE_COLUMNS, but
        // no prefix or separator variants are tried.
        String upper = name.toUpperCase(Locale.getDefault());
        return NAME_MAPPING.getOrDefault(upper, null);
    }

    /**
     * Each predicate compares ids, so INTERVAL and MAX satisfy none of the four, while
     * KEY_IMPLICIT (2) counts as a key partition.
     */
    @Override
    public boolean isRangePart() {
        return index == RANGE.getIndex() || index == RANGE_COLUMNS.getIndex();
    }

    @Override
    public boolean isHashPart() {
        return index == HASH.getIndex();
    }

    @Override
    public boolean isKeyPart() {
        return index == KEY.getIndex() || index == KEY_IMPLICIT.getIndex();
    }

    @Override
    public boolean isListPart() {
        return index == LIST.getIndex() || index == LIST_COLUMNS.getIndex();
    }

    public String getName() {
        return name;
    }

    public long getIndex() {
        return index;
    }
}
