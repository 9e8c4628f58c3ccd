/*
 * Worker command kinds: start, stop or restart a job.
 */
package com.veldevel.tools.migrator.common.enums;

public enum WorkerCommandType {
    START_JOB,
    STOP_JOB,
    RESTART_JOB;
}
