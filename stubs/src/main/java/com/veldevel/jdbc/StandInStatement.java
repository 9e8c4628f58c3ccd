// Stand-in for the target database's JDBC driver (statements); see the class comment.
package com.veldevel.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stand-in for the target database driver's statements: a MariaDB Connector/J statement that is
 * also an {@link OceanBaseStatement}, sends its SQL texts through {@link StandInSql} and hands out
 * {@link JDBC4ResultSet}s.
 */
final class StandInStatement implements InvocationHandler {
    private final Statement target;
    private final Connection connection;

    private StandInStatement(Statement target, Connection connection) {
        this.target = target;
        this.connection = connection;
    }

    static Statement wrap(Statement target, Connection connection) {
        Class<?> kind = target instanceof CallableStatement ? CallableStatement.class
                : target instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
        return (Statement) Proxy.newProxyInstance(StandInStatement.class.getClassLoader(),
                new Class<?>[] {kind, OceanBaseStatement.class}, new StandInStatement(target, connection));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "getServerInfo":
                return null;
            case "getConnection":
                return connection;
            case "execute":
            case "executeQuery":
            case "executeUpdate":
            case "executeLargeUpdate":
            case "addBatch":
                if (args != null && args[0] instanceof String) {
                    StandInSql.Rewritten rewritten = StandInSql.rewrite((String) args[0]);
                    // a statement has no parameters to bind: a rewrite that needs them is not sent
                    if (rewritten.parameters().isEmpty()) {
                        args = args.clone();
                        args[0] = rewritten.sql();
                    }
                }
                break;
            case "setFetchSize":
                // MySQL's row-streaming value, which the target driver takes and Connector/J refuses:
                // Connector/J streams with a positive fetch size
                if (Integer.valueOf(Integer.MIN_VALUE).equals(args[0])) {
                    args = new Object[] {1};
                }
                break;
            default:
                break;
        }
        Object result = StandInConnection.invokeOn(proxy, target, method, args);
        return result instanceof ResultSet ? StandInResultSet.wrap((ResultSet) result, (Statement) proxy) : result;
    }
}
