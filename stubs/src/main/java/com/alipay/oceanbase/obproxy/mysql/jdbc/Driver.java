/*
 * Stand-in for the proxy client's JDBC driver (the proxy client of the target database is not
 * used here): takes the URLs the migrator builds for it (URL_PREFIX) and hands them on to the
 * database driver's stand-in (com.veldevel.jdbc.Driver, which answers what MariaDB cannot, e.g.
 * the proxy views' tenant condition), with the user cut from "cluster:tenant:user" or
 * "user@tenant#cluster" to its user part. The server behind it has none of the database's own
 * session variables, so statements that set one ("set @@ob_...", "set ob_...") are taken as
 * no-ops. Pools load it by class name; it is not registered with DriverManager, so it does not
 * compete with the database driver stand-in for these URLs.
 */
package com.alipay.oceanbase.obproxy.mysql.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {
    private static final String URL_PREFIX = "jdbc:oceanbase:";
    private static final Pattern SET_OWN_VARIABLE =
            Pattern.compile("^\\s*set\\s+(@@(session\\.|global\\.)?)?ob_\\w+\\s*=.*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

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
        Connection connection = databaseDriver.connect(url, properties);
        return (Connection) proxy(Connection.class, connection, (target, method, args) -> {
            Object result = method.invoke(target, args);
            return "createStatement".equals(method.getName()) ? proxy(Statement.class, result, Driver::skipOwnVariables) : result;
        });
    }

    /**
     * "cluster:tenant:user" and "user@tenant#cluster" give "user"; a plain user name stays.
     */
    static String userPart(String fullUserName) {
        if (fullUserName.contains("@") && fullUserName.contains("#")) {
            return fullUserName.substring(0, fullUserName.indexOf('@'));
        }
        return fullUserName.substring(fullUserName.lastIndexOf(':') + 1);
    }

    private static Object skipOwnVariables(Object statement, Method method, Object[] args) throws Throwable {
        Class<?> returnType = method.getReturnType();
        boolean executesUpdate = method.getName().startsWith("execute") && args != null && args.length > 0
                && args[0] instanceof String && (returnType == boolean.class || returnType == int.class || returnType == long.class);
        if (executesUpdate && SET_OWN_VARIABLE.matcher((String) args[0]).matches()) {
            return returnType == boolean.class ? Boolean.FALSE : returnType == long.class ? (Object) 0L : (Object) 0;
        }
        return method.invoke(statement, args);
    }

    private interface Call {
        Object invoke(Object target, Method method, Object[] args) throws Throwable;
    }

    private static Object proxy(Class<?> type, Object target, Call call) {
        InvocationHandler handler = (p, method, args) -> {
            try {
                return call.invoke(target, method, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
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
