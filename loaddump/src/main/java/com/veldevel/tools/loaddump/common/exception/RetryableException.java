package com.veldevel.tools.loaddump.common.exception;

/**
 * A write failure that may pass when the write is tried again.
 */
public class RetryableException extends RuntimeException {

    private static final long serialVersionUID = 6217430958120000003L;

    /**
     * Only a cause is kept; the message comes from the cause's toString.
     */
    public RetryableException(Throwable cause) {
        super(cause);
    }
}
