package com.veldevel.tools.loaddump.common.exception;

/**
 * A database product (type and version) without metadata support.
 */
public class UnsupportedProductException extends RuntimeException {

    private static final long serialVersionUID = 6217430958120000010L;

    /**
     * Message only; no cause or product fields are kept.
     */
    public UnsupportedProductException(String message) {
        super(message);
    }
}
