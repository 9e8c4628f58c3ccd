package com.veldevel.tools.loaddump.common.exception;

/**
 * An object that references an object type left out of the collected metadata.
 */
public class IncompleteMetadataException extends RuntimeException {

    private static final long serialVersionUID = 6217430958120000008L;

    /**
     * Unchecked, so callers need not declare it.
     */
    public IncompleteMetadataException(String message) {
        super(message);
    }
}
