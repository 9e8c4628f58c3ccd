/*
 * Base checked exception that ties a failure to a job id. Its four constructors mirror Exception's
 * message and cause forms. Subclasses declare their own private errorType and override
 * getErrorType, since this class's own field stays UNKNOWN.
 */
package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

public class JobException extends Exception {
    private ErrorType errorType = ErrorType.UNKNOWN;
    private String jobId;

    public JobException(String jobId) {
        super();
        this.jobId = jobId;
    }

    public JobException(String jobId, Throwable e) {
        super(e);
        this.jobId = jobId;
    }

    public JobException(String jobId, String message) {
        super(message);
        this.jobId = jobId;
    }

    public JobException(String jobId, String message, Throwable e) {
        super(message, e);
        this.jobId = jobId;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getJobId() {
        return jobId;
    }
}
