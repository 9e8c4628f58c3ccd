/*
 * Job exception for table metadata failures, built from a job id with or without a cause, and
 * reporting TABLE_META_INIT_FAILED.
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class TableMetaInitException extends JobException {

    private ErrorType errorType = ErrorType.TABLE_META_INIT_FAILED;

    public TableMetaInitException(String jobId) {
        super(jobId);
    }

    public TableMetaInitException(String jobId, Throwable e) {
        super(jobId, e);
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }
}
