package com.veldevel.jdbc;

import java.nio.charset.StandardCharsets;

import org.mariadb.jdbc.MariaDbClob;

/**
 * Stand-in for the target database driver's CLOB class: the value returned by {@code getClob} of
 * the stand-in {@link Driver}'s result sets.
 */
public class Clob extends MariaDbClob {
    private static final long serialVersionUID = 1L;

    public Clob(String text) {
        super(text.getBytes(StandardCharsets.UTF_8));
    }
}
