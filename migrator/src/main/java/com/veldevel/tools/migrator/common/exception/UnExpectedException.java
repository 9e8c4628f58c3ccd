package com.veldevel.tools.migrator.common.exception;

/**
 * Unchecked error for states the code does not expect to reach.
 */
public class UnExpectedException extends RuntimeException {
    /**
     * Takes a message only; there is no constructor that keeps a cause.
     */
    public UnExpectedException(String message) {
        super(message);
    }
}
