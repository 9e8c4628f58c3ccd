package com.veldevel.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Stand-in for the target database driver's connection: a MariaDB Connector/J connection whose
 * prepared statement texts go through {@link StandInSql} and whose statements are
 * {@link OceanBaseStatement}s.
 */
final class StandInConnection implements InvocationHandler {
    private final Connection target;

    private StandInConnection(Connection target) {
        this.target = target;
    }

    static Connection wrap(Connection target) {
        return (Connection) Proxy.newProxyInstance(StandInConnection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new StandInConnection(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        StandInSql.Rewritten rewritten = null;
        String name = method.getName();
        if ((name.equals("prepareStatement") || name.equals("prepareCall")) && args[0] instanceof String) {
            rewritten = StandInSql.rewrite((String) args[0]);
            rewritten.readFixture(target);
            args = args.clone();
            args[0] = rewritten.sql();
        }
        Object result = invokeOn(proxy, target, method, args);
        if (!(result instanceof Statement)) {
            return result;
        }
        Statement statement = StandInStatement.wrap((Statement) result, (Connection) proxy);
        if (rewritten != null) {
            rewritten.bind((PreparedStatement) statement);
        }
        return statement;
    }

    /**
     * Calls the method on the wrapped object and rethrows what the method itself threw; a proxy
     * is equal only to itself.
     */
    static Object invokeOn(Object proxy, Object target, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("equals") && method.getParameterCount() == 1) {
            return proxy == args[0];
        }
        if (method.getName().equals("hashCode") && method.getParameterCount() == 0) {
            return System.identityHashCode(proxy);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
