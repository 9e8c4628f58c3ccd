/*
 * Job exception naming the abnormal task's index and reporting TASK_ABNORMAL. Its message is built
 * on each call from the index, so index 7 gives "Job Has Abnormal Task: 7", and a null index
 * prints as "null".
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class JobTaskAbnormalException extends JobException {

    private ErrorType errorType = ErrorType.TASK_ABNORMAL;
    private Long abnormalTaskIndex;

    @Override
    public String getMessage() {
        return String.format("Job Has Abnormal Task: %d", abnormalTaskIndex);
    }


    public JobTaskAbnormalException(String jobId, Long abnormalTaskIndex) {
        super(jobId);
        this.abnormalTaskIndex = abnormalTaskIndex;
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    public Long getAbnormalTaskIndex() {
        return abnormalTaskIndex;
    }
}
