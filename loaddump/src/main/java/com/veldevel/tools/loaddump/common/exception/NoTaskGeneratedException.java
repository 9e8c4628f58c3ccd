/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.veldevel.tools.loaddump.common.exception;

public class NoTaskGeneratedException extends RuntimeException {

    private static final long serialVersionUID = -3659721460010000000L;

    public NoTaskGeneratedException(String message) {
        super(message);
    }

}
