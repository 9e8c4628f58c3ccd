/*
 * Job exception whose getErrorType override reports DATA_SOURCE_INIT_FAILED, built from a job id
 * and a message.
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class DatasourceInitFailedException extends JobException {

    private ErrorType errorType = ErrorType.DATA_SOURCE_INIT_FAILED;

    public DatasourceInitFailedException(String jobId, String errorMsg) {
        super(jobId, errorMsg);
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }
}
