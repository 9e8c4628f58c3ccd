/*
 * Task lifecycle states. Only SUCCESS and FAILED count as finished, so a task in PRODUCER_FINISHED
 * or CONSUMER_FINISHED is still in progress.
 */
package com.veldevel.tools.migrator.common.enums;

public enum TaskStatus {

    NEW,
    RUNNING,
    PRODUCER_FINISHED,
    CONSUMER_FINISHED,
    // induced status
    FAILED,
    SUCCESS;

    // 是否处于完成状态
    public boolean isTaskFinished() {
        return this == SUCCESS || this == FAILED;
    }

    // 是否执行成功
    public boolean isTaskSuccess() {
        return this == SUCCESS;
    }

}
