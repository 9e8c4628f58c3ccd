package com.veldevel.tools.loaddump.common.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * A result set value that breaks what the column definition promises.
 */
public class UnexpectedResultException extends RuntimeException {

    private static final long serialVersionUID = 6217430958120000004L;

    /**
     * @param pattern an SLF4J message pattern, e.g. "Result is null but [{}:{}] was defined as NOT NULL"
     */
    public UnexpectedResultException(String pattern, Object... args) {
        // Placeholders left without an argument stay in the text as a literal {}.
        super(MessageFormatter.arrayFormat(pattern, args).getMessage());
    }

    /**
     * Keeps the underlying failure as the cause, which the pattern form cannot do.
     */
    public UnexpectedResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
