/*
 * Stand-in for the direct-load RPC client's connection (the target database's RPC service is not
 * available here): one JDBC session to MariaDB through MariaDB Connector/J, opened on the server
 * address and login given to the builder (the port is the one given as the RPC port; the user is
 * cut at the first '@' or '#' of "user@tenant#cluster"; the tenant is not used). Heart-beat
 * settings are accepted and not used, since a JDBC session needs none; writes from several
 * threads are serialized on the one session.
 */
package com.alipay.oceanbase.rpc.direct_load;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;

public class ObDirectLoadConnection implements AutoCloseable {

    private final Connection jdbc;
    private final String database;

    private ObDirectLoadConnection(Connection jdbc, String database) {
        this.jdbc = jdbc;
        this.database = database;
    }

    public ObDirectLoadStatement.Builder getStatementBuilder() {
        return new ObDirectLoadStatement.Builder(this);
    }

    Connection getJdbcConnection() {
        return jdbc;
    }

    String getDatabase() {
        return database;
    }

    @Override
    public void close() throws ObDirectLoadException {
        try {
            jdbc.close();
        } catch (SQLException e) {
            throw new ObDirectLoadException("Close connection failed", e);
        }
    }

    public static class Builder {
        private String host;
        private int port;
        private String user;
        private String password;
        private String database;

        Builder() {}

        public Builder setServerInfo(String host, int port) {
            this.host = host;
            this.port = port;
            return this;
        }

        public Builder setLoginInfo(String tenant, String user, String password, String database) {
            this.user = user;
            this.password = password;
            this.database = database;
            return this;
        }

        public Builder setHeartBeatInfo(long heartBeatTimeout, long heartBeatInterval) {
            return this;
        }

        /**
         * The count is ignored in this stub, unlike the RPC client, which opens that many
         * connections for writing; here every write shares the one session.
         */
        public Builder enableParallelWrite(int parallelWriteNum) {
            return this;
        }

        public ObDirectLoadConnection build() throws ObDirectLoadException {
            Objects.requireNonNull(host, "host");
            Objects.requireNonNull(user, "user");
            Objects.requireNonNull(database, "database");
            Properties info = new Properties();
            info.setProperty("user", user.split("[@#]", 2)[0]);
            info.setProperty("password", password == null ? "" : password);
            try {
                Connection jdbc = new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://" + host + ":" + port + "/", info);
                return new ObDirectLoadConnection(jdbc, database);
            } catch (SQLException e) {
                throw new ObDirectLoadException("Connect to " + host + ":" + port + " failed", e);
            }
        }
    }
}
