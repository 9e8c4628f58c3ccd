package com.veldevel.obtools.dbdiff.exception;

/**
 * Stand-in for the DDL conversion tool's error for a statement it read but cannot convert.
 */
public class ConvertFailException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConvertFailException(String message) {
        super(message);
    }
}
