/*
 * Unchecked exception, with or without a message, for bad command parameters.
 */
package com.veldevel.tools.migrator.common.exception;

public class InvalidCommandParamException extends RuntimeException {
    public InvalidCommandParamException() {
        super();
    }

    public InvalidCommandParamException(String message) {
        super(message);
    }
}
