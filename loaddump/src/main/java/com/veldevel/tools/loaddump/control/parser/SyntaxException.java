package com.veldevel.tools.loaddump.control.parser;

/**
 * A control file that cannot be parsed, or a function argument that the control file gives wrong.
 */
public class SyntaxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes out of ANTLR listener callbacks without a throws clause.
     */
    public SyntaxException(String message) {
        super(message);
    }
}
