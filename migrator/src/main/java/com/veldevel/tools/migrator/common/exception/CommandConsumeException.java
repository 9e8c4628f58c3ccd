/*
 * Checked exception that carries only a message, for command consumption.
 */
package com.veldevel.tools.migrator.common.exception;

public class CommandConsumeException extends Exception {
    public CommandConsumeException(String message) {
        super(message);
    }
}
