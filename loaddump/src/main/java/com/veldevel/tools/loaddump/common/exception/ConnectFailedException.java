package com.veldevel.tools.loaddump.common.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * A connection to the database that could not be made.
 */
public class ConnectFailedException extends RuntimeException {

    /**
     * A fixed ID keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = 6217430958120000005L;

    /**
     * @param pattern an SLF4J message pattern, e.g. "Get direct connection failed. Key: {}"
     */
    public ConnectFailedException(Throwable cause, String pattern, Object... args) {
        // "{}" placeholders take args in order; args left over are not put in the message.
        super(MessageFormatter.arrayFormat(pattern, args).getMessage(), cause);
    }
}
