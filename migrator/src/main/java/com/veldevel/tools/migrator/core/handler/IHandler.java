package com.veldevel.tools.migrator.core.handler;

import java.sql.SQLException;

/**
 * One unit of database work that HandlerUtils may run again on failure.
 */
@FunctionalInterface
public interface IHandler {
    /**
     * A thrown SQLException drives the retry decision, and the return value is passed back
     * unchanged.
     */
    Object run() throws SQLException;
}
