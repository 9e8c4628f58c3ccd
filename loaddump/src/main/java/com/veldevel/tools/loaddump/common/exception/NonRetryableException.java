package com.veldevel.tools.loaddump.common.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * A write failure that retrying cannot mend; it stops the writer.
 */
public class NonRetryableException extends RuntimeException {

    private static final long serialVersionUID = 6217430958120000002L;

    /**
     * The message comes from the cause's toString.
     */
    public NonRetryableException(Throwable cause) {
        super(cause);
    }

    /**
     * @param pattern an SLF4J message pattern, e.g. "Too many bad records. Table: {}"
     */
    public NonRetryableException(String pattern, Object... args) {
        // A trailing Throwable in args is not made this exception's cause.
        super(MessageFormatter.arrayFormat(pattern, args).getMessage());
    }
}
