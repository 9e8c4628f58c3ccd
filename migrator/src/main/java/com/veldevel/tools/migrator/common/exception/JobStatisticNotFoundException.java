/*
 * Job exception for a missing job statistic entry; it holds only the job id and reports
 * META_ENTRY_NOT_EXIST.
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class JobStatisticNotFoundException extends JobException {
    private ErrorType errorType = ErrorType.META_ENTRY_NOT_EXIST;

    public JobStatisticNotFoundException(String jobId) {
        super(jobId);
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }
}
