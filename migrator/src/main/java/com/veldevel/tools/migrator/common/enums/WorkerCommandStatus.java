/*
 * Worker command state: PENDING until handled, then DONE.
 */
package com.veldevel.tools.migrator.common.enums;

public enum WorkerCommandStatus {
    PENDING,
    DONE;
}
