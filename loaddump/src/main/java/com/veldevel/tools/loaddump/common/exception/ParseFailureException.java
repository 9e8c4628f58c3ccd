package com.veldevel.tools.loaddump.common.exception;

/**
 * A data file record that could not be parsed.
 */
public class ParseFailureException extends RuntimeException {

    private static final long serialVersionUID = 6217430958120000006L;

    /**
     * The parser's exception stays the cause, so its stack trace is kept.
     */
    public ParseFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
