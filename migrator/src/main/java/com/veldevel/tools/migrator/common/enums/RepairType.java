/*
 * The two column repairs: adding a column or widening one.
 */
package com.veldevel.tools.migrator.common.enums;

public enum RepairType {
    ADD_COLUMN, EXPAND_COLUMN
}
