// Stand-in for the target database's JDBC driver (statements); see the class comment.
package com.veldevel.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the target database driver's statements: a MariaDB Connector/J statement that is
 * also an {@link OceanBaseStatement}, sends its SQL texts through {@link StandInSql} and hands out
 * {@link JDBC4ResultSet}s. A statement has no parameters to bind: a rewrite that needs them runs as a
 * prepared statement of the connection, which answers this statement's result calls until its next run.
 */
final class StandInStatement implements InvocationHandler {
    private final Statement target;
    private final Connection connection;
    private PreparedStatement prepared;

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
                    rewritten.readFixture(target.getConnection());
                    if (rewritten.parameters().isEmpty()) {
                        args = args.clone();
                        args[0] = rewritten.sql();
                    } else if (!method.getName().equals("addBatch")) {
                        closePrepared();
                        prepared = target.getConnection().prepareStatement(rewritten.sql());
                        rewritten.bind(prepared);
                        return wrapResult(proxy, StandInConnection.invokeOn(proxy, prepared,
                                PreparedStatement.class.getMethod(method.getName()), null));
                    }
                    // a batch has no values to bind either: there a rewrite that needs them is not sent
                }
                closePrepared();
                break;
            case "getResultSet":
            case "getUpdateCount":
            case "getLargeUpdateCount":
            case "getMoreResults":
                if (prepared != null) {
                    return wrapResult(proxy, StandInConnection.invokeOn(proxy, prepared, method, args));
                }
                break;
            case "close":
                closePrepared();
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
        return wrapResult(proxy, StandInConnection.invokeOn(proxy, target, method, args));
    }

    private static Object wrapResult(Object proxy, Object result) {
        return result instanceof ResultSet ? StandInResultSet.wrap((ResultSet) result, (Statement) proxy) : result;
    }

    private void closePrepared() throws SQLException {
        if (prepared != null) {
            prepared.close();
            prepared = null;
        }
    }
}
