package com.veldevel.tools.loaddump.schema.model;

import com.veldevel.tools.loaddump.common.enums.DdlType;

/**
 * Database metadata object status (used for diff decisions)
 */
public enum ObjectStatus {
    /**
     * Objects that do not exist need to be created
     */
    MISSING(DdlType.CREATE),
    /**
     * Different objects require verification and correction of the differences
     */
    MISMATCH(DdlType.ALTER),
    /**
     * Exists, but the object is no longer needed, so you need to drop the object
     */
    UNEXPECTED(DdlType.DROP),
    /**
     * Object that is not processed automatically
     */
    UNSUPPORTED(DdlType.MANUAL),

    /**
     * Parent node objects (such as table objects, or partition lists within table objects)
     */
    WRAPPER(DdlType.MIXED);

    /**
     * Each status maps to exactly one DDL type, which ObjectDefine copies as a string when
     * constructed.
     */
    private DdlType ddlType;

    ObjectStatus(DdlType ddlType) {
        this.ddlType = ddlType;
    }

    public DdlType getDdlType() {
        return ddlType;
    }
}
