/*
 * Job exception for check mismatches. The constructor passes the job id and message to
 * JobException, and getErrorType reports CHECK_NOT_MATCH instead of the base default.
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class JobCheckNotMatchException extends JobException {

    private ErrorType errorType = ErrorType.CHECK_NOT_MATCH;
    private Long abnormalTaskIndex;

    public JobCheckNotMatchException(String jobId, String errorMsg) {
        super(jobId, errorMsg);
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    public Long getAbnormalTaskIndex() {
        return abnormalTaskIndex;
    }
}
