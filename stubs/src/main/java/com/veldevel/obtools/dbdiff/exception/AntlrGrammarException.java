package com.veldevel.obtools.dbdiff.exception;

/**
 * Stand-in for the DDL conversion tool's error for a statement its parser cannot read.
 */
public class AntlrGrammarException extends Exception {
    private static final long serialVersionUID = 1L;

    public AntlrGrammarException(String message, Throwable cause) {
        super(message, cause);
    }
}
