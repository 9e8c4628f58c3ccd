package com.veldevel.tools.loaddump.common.enums;

/**
 * Kind of the DDL that mends a schema difference.
 */
public enum DdlType {

    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    CREATE,
    ALTER,
    DROP,
    MANUAL,
    MIXED
}
