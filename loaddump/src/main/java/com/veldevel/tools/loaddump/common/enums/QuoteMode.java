package com.veldevel.tools.loaddump.common.enums;

/**
 * Which CSV columns are enclosed in the column delimiter.
 */
public enum QuoteMode {

    /**
     * No column is enclosed
     */
    NONE,
    /**
     * Every non-numeric column is enclosed
     */
    NON_NUMERIC;

    /**
     * Case-insensitive; an unknown value throws IllegalArgumentException.
     */
    public static QuoteMode getByValue(String value) {
        for (QuoteMode mode : values()) {
            // equalsIgnoreCase(null) is false, so a null value also throws.
            if (mode.name().equalsIgnoreCase(value == null ? null : value.trim())) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown column quote mode: " + value + ". Available options: "
                + NONE + ", " + NON_NUMERIC);
    }
}
