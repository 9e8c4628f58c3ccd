// Stand-in for the target database's JDBC driver (result sets); see the class comment.
package com.veldevel.jdbc;

import com.veldevel.jdbc.extend.datatype.TIMESTAMPTZ;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;

import org.mariadb.jdbc.client.result.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the target database driver's {@link JDBC4ResultSet}: a MariaDB Connector/J result
 * set that also reads TIMESTAMPTZ values (the column's date-time in the connection's time zone),
 * returns {@link Clob}s and can be aborted.
 */
final class StandInResultSet implements InvocationHandler {
    private static final Logger log = LoggerFactory.getLogger(StandInResultSet.class);

    private final ResultSet target;
    private final Statement statement;

    private StandInResultSet(ResultSet target, Statement statement) {
        this.target = target;
        this.statement = statement;
    }

    static ResultSet wrap(ResultSet target, Statement statement) {
        return (ResultSet) Proxy.newProxyInstance(StandInResultSet.class.getClassLoader(),
                new Class<?>[] {JDBC4ResultSet.class}, new StandInResultSet(target, statement));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "getStatement":
                return statement;
            case "getTIMESTAMPTZ":
                OffsetDateTime value = args[0] instanceof Integer
                        ? target.getObject((Integer) args[0], OffsetDateTime.class)
                        : target.getObject((String) args[0], OffsetDateTime.class);
                return value == null ? null : new TIMESTAMPTZ(value.toLocalDateTime(), value.getOffset());
            case "getClob":
                String text = args[0] instanceof Integer ? target.getString((Integer) args[0])
                        : target.getString((String) args[0]);
                return text == null ? null : new Clob(text);
            case "abort":
                abort();
                return null;
            default:
                return StandInConnection.invokeOn(proxy, target, method, args);
        }
    }

    /**
     * A streaming result would be read to its end on close, so its query is killed first and the
     * error the kill makes is the expected end; a buffered result is just closed.
     */
    private void abort() throws SQLException {
        if (!target.isWrapperFor(Result.class) || !target.unwrap(Result.class).streaming()) {
            target.close();
            return;
        }
        target.getStatement().getConnection().unwrap(org.mariadb.jdbc.Connection.class).cancelCurrentQuery();
        try {
            target.close();
        } catch (SQLException e) {
            log.debug("Aborted query ended: {}", e.getMessage());
            // the first close stopped at the kill's error, which ended the stream
            target.close();
        }
    }
}
