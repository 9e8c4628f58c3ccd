/*
 * Job exception for a missing job entry; it holds only the job id and reports
 * META_ENTRY_NOT_EXIST.
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class JobNotFoundException extends JobException {
    private ErrorType errorType = ErrorType.META_ENTRY_NOT_EXIST;

    public JobNotFoundException(String jobId) {
        super(jobId);
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }
}
