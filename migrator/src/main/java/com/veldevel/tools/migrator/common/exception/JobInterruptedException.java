/*
 * Subclass of InterruptedException, so handlers of that type also catch it.
 */
package com.veldevel.tools.migrator.common.exception;

public class JobInterruptedException extends InterruptedException {
    public JobInterruptedException(String message) {
        super(message);
    }
}
