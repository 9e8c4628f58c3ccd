package com.veldevel.tools.loaddump.common.enums;

/**
 * Remap of the loaded objects: none, the whole database, or single tables.
 */
public enum RemapMode {

    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    NONE,
    DATABASE,
    TABLE
}
