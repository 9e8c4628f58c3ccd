/*
 * Logs failures from ring buffer event handling, startup and shutdown through SLF4J. Each method
 * logs an InterruptedException at info level as an interruption, and logs any other throwable at
 * error level with its stack trace. No method rethrows, so the exception ends here.
 */
package com.veldevel.tools.loaddump.ringbuffer;

import com.lmax.disruptor.ExceptionHandler;
import com.veldevel.tools.loaddump.common.model.Insertion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * className：Slf4jExceptionHandler
 **/
public class Slf4jExceptionHandler implements ExceptionHandler<Insertion> {

    private static final Logger log = LoggerFactory.getLogger(Slf4jExceptionHandler.class);

    @Override
    public void handleEventException(Throwable e, long sequence, Insertion event) {
        if (e instanceof InterruptedException) {
            log.info("Ring buffer handler is interrupted on handling events");
        } else {
            // The sequence fills the single placeholder, and because e is the trailing extra
            // argument, SLF4J prints its stack trace instead of formatting it into the message.
            log.error("Fatal error occurred on handle. Sequence: {}", sequence, e);
        }
    }

    /**
     * on ring buffer startup exception
     * @param e throwable
     */
    public void handleOnStartException(Throwable e) {
        if (e instanceof InterruptedException) {
            log.info("Ring buffer handler is interrupted on startup");
        } else {
            log.error("Fatal error occurred on startup", e);
        }
    }

    /**
     * on ring buffer shutdown exception
     * @param e throwable
     */
    public void handleOnShutdownException(Throwable e) {
        if (e instanceof InterruptedException) {
            log.info("Ring buffer handler is interrupted on shutdown");
        } else {
            log.error("Fatal error occurred on shutdown", e);
        }
    }

}
