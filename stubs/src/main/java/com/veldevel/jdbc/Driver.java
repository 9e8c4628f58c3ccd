/*
 * connect works on a copy of info, so the caller's properties keep the full user name. It returns
 * null for URLs without the prefix, as JDBC drivers must, and wraps each MariaDB connection
 * through StandInConnection.wrap. Loading the class registers one instance with DriverManager.
 */
package com.veldevel.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the target database's JDBC driver: takes {@code jdbc:oceanbase:[hamode:]//...}
 * URLs and user names of the form {@code user@tenant#cluster}, and connects to MariaDB through
 * MariaDB Connector/J ({@code jdbc:mariadb:[hamode:]//...}, user cut at the first '@' or '#').
 * See {@link StandInSql} for the statements it answers itself.
 */
public class Driver implements java.sql.Driver {
    static final String URL_PREFIX = "jdbc:oceanbase:";
    private static final String MARIADB_URL_PREFIX = "jdbc:mariadb:";

    private final org.mariadb.jdbc.Driver mariadb = new org.mariadb.jdbc.Driver();

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Driver() {}

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties properties = new Properties();
        if (info != null) {
            properties.putAll(info);
        }
        String user = properties.getProperty("user");
        if (user != null) {
            properties.setProperty("user", user.split("[@#]", 2)[0]);
        }
        Connection connection = mariadb.connect(toMariadbUrl(url), properties);
        return connection == null ? null : StandInConnection.wrap(connection);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return mariadb.getPropertyInfo(toMariadbUrl(url), info);
    }

    @Override
    public int getMajorVersion() {
        return mariadb.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return mariadb.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return mariadb.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("java.util.logging is not used");
    }

    private static String toMariadbUrl(String url) {
        return MARIADB_URL_PREFIX + url.substring(URL_PREFIX.length());
    }
}
