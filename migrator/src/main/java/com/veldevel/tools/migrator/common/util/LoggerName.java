/*
 * Holds the name string of a shared general-purpose logger.
 */
package com.veldevel.tools.migrator.common.util;

public class LoggerName {
    /**
     * 通用logger name
     */
    public static final String COMMON_LOGGER_NAME = "worker";
}
