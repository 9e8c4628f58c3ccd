/*
 * Job exception that reports CHECK_COLUMN_COUNT_NOT_MATCH through its getErrorType override,
 * carrying the job id and a message.
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class ColumnCountNotMatchException extends JobException {

    private ErrorType errorType = ErrorType.CHECK_COLUMN_COUNT_NOT_MATCH;

    public ColumnCountNotMatchException(String jobId, String errorMsg) {
        super(jobId, errorMsg);
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }
}
