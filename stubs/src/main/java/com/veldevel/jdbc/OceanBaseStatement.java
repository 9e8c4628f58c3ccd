package com.veldevel.jdbc;

import java.sql.Statement;

/**
 * Stand-in for the target database driver's statement interface. Every statement handed out by
 * the stand-in {@link Driver}'s connections implements it.
 */
public interface OceanBaseStatement extends Statement {

    /**
     * The info text the server sent with the last result (e.g. "Records: 3 Deleted: 0 Skipped: 0
     * Warnings: 0"). MariaDB Connector/J does not keep that text, so the stand-in returns null.
     */
    String getServerInfo();
}
