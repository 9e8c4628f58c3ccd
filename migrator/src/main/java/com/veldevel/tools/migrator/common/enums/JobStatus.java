/*
 * Job states, declared in order from WAITING through SUCCESS and FAILED.
 */
package com.veldevel.tools.migrator.common.enums;

public enum JobStatus {

    WAITING,
    RUNNABLE,
    DISPATCHED,
    RUNNING,
    PAUSED,
    SUCCESS,
    FAILED;
}
