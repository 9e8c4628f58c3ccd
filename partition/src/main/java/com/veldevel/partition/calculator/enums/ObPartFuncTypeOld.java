/*
 * Maps the pre-4 partition function ids and names to constants, and sorts each constant into
 * range, hash, key or list partitioning. UNKNOWN falls into none of the four, so callers must test
 * the kind before they use it.
 */
package com.veldevel.partition.calculator.enums;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

/**
 * Partition function kinds with their numeric ids before version 4. Unknown ids and names give
 * UNKNOWN.
 */
public enum ObPartFuncTypeOld implements ObPartFuncType {

    HASH("HASH", 0),
    KEY("KEY", 1),
    KEY_IMPLICIT("KEY_IMPLICIT", 2),
    RANGE("RANGE", 3),
    RANGE_COLUMNS("RANGE_COLUMNS", 4),
    LIST("LIST", 5),
    KEY_V2("KEY_V2", 6),
    LIST_COLUMNS("LIST_COLUMNS", 7),
    HASH_V2("HASH_V2", 8),
    KEY_V3("KEY_V3", 9),
    KEY_IMPLICIT_V2("KEY_IMPLICIT_V2", 10),
    UNKNOWN("UNKNOWN", -1);

    private static final Map<Long, ObPartFuncTypeOld> INDEX_MAPPING = new HashMap<>();
    private static final Map<String, ObPartFuncTypeOld> NAME_MAPPING = new HashMap<>();

    static {
        // Both maps are filled from values() when the class loads. putIfAbsent keeps the first
        // constant if two ever shared a name or id, and UNKNOWN's -1 is registered like the rest.
        for (ObPartFuncTypeOld type : ObPartFuncTypeOld.values()) {
            NAME_MAPPING.putIfAbsent(type.getName(), type);
            INDEX_MAPPING.putIfAbsent(type.getIndex(), type);
        }
    }

    private final String name;
    private final long index;

    ObPartFuncTypeOld(String name, long index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Looks up by id: 6 gives KEY_V2, and 11, which is not in the map, gives UNKNOWN.
     */
    public static ObPartFuncTypeOld getObPartFuncType(long index) {
        return INDEX_MAPPING.getOrDefault(index, UNKNOWN);
    }

    public static ObPartFuncTypeOld getObPartFuncType(@NonNull String name) {
        // The name is upper-cased first, so "key_v2" finds KEY_V2, and a null name fails on
        // @NonNull.
        return NAME_MAPPING.getOrDefault(name.toUpperCase(Locale.getDefault()), UNKNOWN);
    }

    @Override
    public boolean isRangePart() {
        return this == RANGE || this == RANGE_COLUMNS;
    }

    @Override
    public boolean isHashPart() {
        return this == HASH || this == HASH_V2;
    }

    @Override
    public boolean isKeyPart() {
        return this == KEY || this == KEY_IMPLICIT || this == KEY_V2 || this == KEY_V3 || this == KEY_IMPLICIT_V2;
    }

    @Override
    public boolean isListPart() {
        return this == LIST || this == LIST_COLUMNS;
    }

    public String getName() {
        return name;
    }

    public long getIndex() {
        return index;
    }
}
