/*
 * Job exception for a missing task generator entry. It keeps the generator id next to the job id,
 * and reports META_ENTRY_NOT_EXIST.
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class TaskGeneratorNotFoundException extends JobException {

    private ErrorType errorType = ErrorType.META_ENTRY_NOT_EXIST;
    private String taskGeneratorId;

    public TaskGeneratorNotFoundException(String jobId, String taskGeneratorId) {
        super(jobId);
        this.taskGeneratorId = taskGeneratorId;
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    public String getTaskGeneratorId() {
        return taskGeneratorId;
    }
}
