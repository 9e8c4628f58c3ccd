/*
 * Sends progress messages to a logger named ProgressLogger, but only in backup/restore mode; in
 * any other mode, calls do nothing.
 */
package com.veldevel.tools.loaddump.utils;

import com.veldevel.tools.loaddump.vmoption.JavaOpts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressLogger {

    private static Logger PROGRESS_LOGGER = null;

    static {
        if (JavaOpts.isBackupRestoreMode) {
            PROGRESS_LOGGER = LoggerFactory.getLogger("ProgressLogger");
        }
    }

    public static void info(String format, Object... arguments) {
        // The logger stays null outside backup/restore mode, so this check must match the one in
        // the static block.
        if (JavaOpts.isBackupRestoreMode) {
            PROGRESS_LOGGER.info(format, arguments);
        }
    }
}
