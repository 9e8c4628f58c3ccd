/*
 * Which side's primary key governs a migration: source or target.
 */
package com.veldevel.tools.migrator.common.enums;

public enum PrimaryKeyChoice {
    USE_SOURCE_PRIMARY, USE_TARGET_PRIMARY;

}
