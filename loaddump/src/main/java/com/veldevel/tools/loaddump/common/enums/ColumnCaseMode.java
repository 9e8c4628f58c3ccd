package com.veldevel.tools.loaddump.common.enums;

import java.util.Arrays;
import java.util.Locale;

/**
 * Case of the column names in a CSV header (--column-case-sensitive).
 */
public enum ColumnCaseMode {

    /**
     * Names as the database returns them
     */
    auto,
    lowercase,
    uppercase;

    /**
     * Case-insensitive and trimmed; null or blank gives auto, an unknown value throws
     * IllegalArgumentException.
     */
    public static ColumnCaseMode parseColumnCaseMode(String value) {
        // Blank input counts as absent, so an option given with no value falls back to auto
        // instead of throwing.
        if (value == null || value.trim().isEmpty()) {
            return auto;
        }
        for (ColumnCaseMode mode : values()) {
            if (mode.name().equalsIgnoreCase(value.trim())) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown column case mode: " + value
                + ". Available options: auto, lowercase, uppercase");
    }

    /**
     * @return a new array with the names in the case of the mode; auto and null give the input
     */
    public static String[] apply(String[] names, ColumnCaseMode mode) {
        if (names == null || mode == null || mode == auto) {
            // The input array itself comes back, not a copy, so changes by the caller show
            // through.
            return names;
        }
        // Locale.ROOT keeps the result the same on every default locale; null entries stay null.
        return Arrays.stream(names)
                .map(n -> n == null ? null : mode == lowercase ? n.toLowerCase(Locale.ROOT) : n.toUpperCase(Locale.ROOT))
                .toArray(String[]::new);
    }
}
