/*
 * Stand-in for the proxy client's JDBC driver (the proxy client of the target database is not
 * used here): takes the URLs the migrator builds for it (jdbc:oceanbase:) and hands them on to the
 * database driver's stand-in (com.veldevel.jdbc.Driver, which answers what MariaDB cannot, e.g.
 * the proxy views' tenant condition, and drops the statements that set one of the database's own
 * session variables, "set @@ob_..."), with the user cut from "cluster:tenant:user" or
 * "user@tenant#cluster" to its user part. Pools load it by class name; it is not registered with
 * DriverManager, so it does not compete with the database driver stand-in for these URLs.
 */
package com.alipay.oceanbase.obproxy.mysql.jdbc;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
    private final java.sql.Driver databaseDriver = new com.veldevel.jdbc.Driver();

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties properties = new Properties();
        properties.putAll(info);
        String user = properties.getProperty("user");
        if (user != null) {
            properties.setProperty("user", userPart(user));
        }
        return databaseDriver.connect(url, properties);
    }

    /**
     * "cluster:tenant:user" gives "user"; "user@tenant#cluster" and a plain user name stay (the
     * database driver's stand-in cuts the first at '@').
     */
    static String userPart(String fullUserName) {
        return fullUserName.substring(fullUserName.lastIndexOf(':') + 1);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return databaseDriver.acceptsURL(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return databaseDriver.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return databaseDriver.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
