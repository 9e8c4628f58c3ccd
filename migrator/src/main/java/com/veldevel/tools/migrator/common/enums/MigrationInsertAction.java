package com.veldevel.tools.migrator.common.enums;

/**
 * How rows are written to the target; stored by name in migration_logictables.migration_insert_action.
 */
public enum MigrationInsertAction {
    /**
     * Plain INSERT; a duplicate key fails the write.
     */
    INSERT_NORMAL,
    /**
     * A row whose key already exists is skipped and counted as unmatched.
     */
    INSERT_IGNORE,
    /**
     * A row whose key already exists updates the existing row.
     */
    INSERT_DUPLICATE_UPDATE
}
