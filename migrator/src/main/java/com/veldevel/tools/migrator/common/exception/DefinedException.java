package com.veldevel.tools.migrator.common.exception;

import com.veldevel.tools.migrator.common.enums.ErrorType;

/**
 * Unchecked error of a known category, so it can be thrown from methods that declare only
 * SQLException or nothing.
 */
public class DefinedException extends RuntimeException {
    private final ErrorType errorType;

    public DefinedException(ErrorType errorType, String message) {
        super(message);
        // The category is kept apart from the message, so callers can branch on it without parsing
        // text.
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
