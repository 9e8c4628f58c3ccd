/*
 * Prints console lines of the form timestamp, "[LEVEL]", then the message, with SLF4J-style {}
 * placeholders filled from the arguments. ERROR lines go to stderr and all others go to stdout.
 * Debug lines appear only when JavaOpts.isDebugable is set. progress sends messages through a
 * named SLF4J logger, and only in multi-task mode.
 */
package com.veldevel.tools.loaddump.utils;

import com.veldevel.tools.loaddump.common.JavaOpts;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

public final class LogUtils {

    private LogUtils() {
    }

    /**
     * Looked up by the fixed name "ProgressLogger" rather than by class.
     */
    private static final Logger PROGRESS_LOGGER = LoggerFactory.getLogger("ProgressLogger");

    /**
     * Does nothing unless JavaOpts.isMultiTask() is true.
     */
    public static void progress(String format, Object... arguments) {
        if (JavaOpts.isMultiTask()) {
            PROGRESS_LOGGER.info(format, arguments);
        }
    }

    public static void info(String message) {
        println(Level.INFO, message, "");
    }

    public static void info(String message, Object... params) {
        println(Level.INFO, message, params);
    }

    public static void error(String message) {
        println(Level.ERROR, message, "");
    }

    public static void error(String message, Object... params) {
        println(Level.ERROR, message, params);
    }

    public static void warn(String message) {
        println(Level.WARN, message, "");
    }

    public static void warn(String message, Object... params) {
        println(Level.WARN, message, params);
    }

    public static void debug(String message) {
        if (JavaOpts.isDebugable) {
            println(Level.DEBUG, message, "");
        }
    }

    public static void debug(String message, Object... params) {
        if (JavaOpts.isDebugable) {
            println(Level.DEBUG, message, params);
        }
    }

    private static void println(@NonNull Level level, @NonNull String message, Object... params) {
        String formatMessage = message;
        // A null array, passed explicitly by a caller, leaves the message unformatted.
        if (params != null) {
            formatMessage = MessageFormatter.arrayFormat(message, params).getMessage();
        }
        StringBuilder sb = new StringBuilder();
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
        // across threads.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        sb.append(" [").append(level.toString()).append("] ")
            .append(formatMessage);

        if (Level.ERROR.equals(level)) {
            System.err.println(sb);
        } else {
            System.out.println(sb);
        }
    }
}
