package com.veldevel.tools.loaddump.common.exception;

/**
 * An object whose DDL cannot be built for the target. Unchecked, so callers need not declare it.
 */
public class UnsupportedGrammarException extends RuntimeException {

    private static final long serialVersionUID = 6217430958120000001L;

    public UnsupportedGrammarException(String objectName, String message) {
        // Example: objectName "V1" and message "x" give "Unsupported grammar of V1: x".
        super("Unsupported grammar of " + objectName + ": " + message);
    }
}
