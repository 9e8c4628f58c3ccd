package com.veldevel.tools.loaddump.common.exception;

/**
 * Database objects that reference each other in a cycle.
 */
public class CyclicReferenceException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    private static final long serialVersionUID = 6217430958120000007L;

    public CyclicReferenceException(String message) {
        super(message);
    }
}
