package com.veldevel.tools.migrator.task;

/**
 * How the target rows of a source range are read for a check; stored by name in
 * migration_logictables.check_mode.
 */
public enum CheckMode {
    /**
     * Scan the same key range on the target.
     */
    SCAN,
    /**
     * Fetch the target rows by their keys.
     */
    MULTIPLE_GET
}
