/*
 * Job exception for SQL failures, built from a job id with or without a cause, and reporting
 * SQL_EXCEPTION.
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class JobSqlException extends JobException {

    private ErrorType errorType = ErrorType.SQL_EXCEPTION;

    public JobSqlException(String jobId) {
        super(jobId);
    }

    public JobSqlException(String jobId, Throwable e) {
        super(jobId, e);
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

}
