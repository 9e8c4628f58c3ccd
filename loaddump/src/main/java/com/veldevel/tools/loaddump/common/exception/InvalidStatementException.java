package com.veldevel.tools.loaddump.common.exception;

/**
 * A statement of a metadata SQL file that is missing or empty.
 */
public class InvalidStatementException extends RuntimeException {

    private static final long serialVersionUID = 6217430958120000009L;

    /**
     * Takes only a message; no underlying cause is attached.
     */
    public InvalidStatementException(String message) {
        super(message);
    }
}
