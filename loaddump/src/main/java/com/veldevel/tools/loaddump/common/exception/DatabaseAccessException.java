package com.veldevel.tools.loaddump.common.exception;

/**
 * A failure while reading the metadata of a database.
 */
public class DatabaseAccessException extends RuntimeException {

    private static final long serialVersionUID = 6217430958120000011L;

    public DatabaseAccessException(Throwable cause) {
        // The message becomes cause.toString() when the cause is not null.
        super(cause);
    }
}
