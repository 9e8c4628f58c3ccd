/*
 * Enumerates partition nesting levels from none to two, plus UNKNOWN. Id and name lookups are
 * served from maps filled once in the static initializer.
 */
package com.veldevel.partition.calculator.enums;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

public enum ObPartLevel {

    LEVEL_ZERO("LEVEL_ZERO", 0),
    LEVEL_ONE("LEVEL_ONE", 1),
    LEVEL_TWO("LEVEL_TWO", 2),

    /**
     * UNKNOWN is also the result of any failed lookup, so it doubles as the miss value.
     */
    UNKNOWN("UNKNOWN", 3);

    private static final Map<Long, ObPartLevel> INDEX_MAPPING;
    private static final Map<String, ObPartLevel> NAME_MAPPING;

    private String name = "";
    private long index = -1L;

    static {
        INDEX_MAPPING = new HashMap<>(4);
        NAME_MAPPING = new HashMap<>(4);
        for (ObPartLevel obPartitionLevel : ObPartLevel.values()) {
            NAME_MAPPING.putIfAbsent(obPartitionLevel.getName(), obPartitionLevel);
            INDEX_MAPPING.putIfAbsent(obPartitionLevel.getIndex(), obPartitionLevel);
        }
    }

    ObPartLevel(String name, long index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Ids outside 0..2 fall back to UNKNOWN, and id 3 maps to UNKNOWN directly, so the result is
     * never null.
     */
    public static ObPartLevel getObPartitionLevel(long index) {
        return INDEX_MAPPING.getOrDefault(index, UNKNOWN);
    }

    /**
     * The name is upper-cased before lookup, so "level_one" finds LEVEL_ONE; unmatched names give
     * UNKNOWN.
     */
    public static ObPartLevel getObPartitionLevel(@NonNull String name) {
        String upper = name.toUpperCase(Locale.getDefault());
        return NAME_MAPPING.getOrDefault(upper, UNKNOWN);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }
}
