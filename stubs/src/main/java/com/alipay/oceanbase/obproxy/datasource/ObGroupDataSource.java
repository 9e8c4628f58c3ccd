/*
 * Stand-in for the proxy client's group data source (the proxy client of the target database is
 * not used here): a Druid pool over the MySQL protocol. Its url is the host:port of the server (or
 * proxy) to connect to; the full user name ("cluster:tenant:user" or "user@tenant#cluster") gives
 * the login user, and the cluster and tenant under which the pool registers with the global table
 * cache. An encrypted password is one made with Druid's ConfigTools (its default key).
 */
package com.alipay.oceanbase.obproxy.datasource;

import com.alibaba.druid.filter.config.ConfigTools;
import com.alibaba.druid.pool.DruidDataSource;
import com.alipay.oceanbase.obproxy.cache.ObTableCache;
import com.alipay.oceanbase.obproxy.connection.ObGroupConnection;
import com.alipay.oceanbase.obproxy.data.ObServerAddr;
import com.alipay.oceanbase.obproxy.mysql.jdbc.Driver;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * init turns the settings made through the setters into a Druid pool, and getConnection throws
 * until it has run. The url is split at its last colon, so "db1:2881" gives host db1 and port
 * 2881. The host is resolved to its address for the server address that every ObGroupConnection
 * carries, while the pool's JDBC URL keeps the host as given. An encrypted password, when set,
 * wins over the plain one. Cluster and tenant come from the full user name: "u@t#c" and "c:t:u"
 * both give cluster c and tenant t, and a plain "u" gives cluster u with an empty tenant. close
 * removes the registration under that same pair, and only does so once init has set the pool.
 */
public class ObGroupDataSource implements DataSource {
    private String url;
    private String fullUsername;
    private String database;
    private String password;
    private String encryptedPassword;
    private List<String> connectionInitSqls = new ArrayList<>();
    private int initialSize = 0;
    private int maxActive = 8;
    private int maxWait = -1;
    private int getConnectionTimeout = 0;
    private int minIdle = 0;
    private final Properties connectionProperties = new Properties();

    private DruidDataSource pool;
    private ObServerAddr serverAddr;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFullUsername(String fullUsername) {
        this.fullUsername = fullUsername;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * Run on every new connection.
     */
    public void setConnectionInitSqls(List<String> connectionInitSqls) {
        this.connectionInitSqls = connectionInitSqls;
    }

    public void setInitialSize(int initialSize) {
        this.initialSize = initialSize;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    /**
     * Milliseconds to wait for a free connection of the pool.
     */
    public void setMaxWait(int maxWait) {
        this.maxWait = maxWait;
    }

    /**
     * Milliseconds to wait for a new connection to open.
     */
    public void setGetConnectionTimeout(int getConnectionTimeout) {
        this.getConnectionTimeout = getConnectionTimeout;
    }

    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    /**
     * Driver properties as "key=value;key=value;"; with replace, they take the place of the ones
     * set before, otherwise they are added to them.
     */
    public void setConnectionPropertiesString(String properties, boolean replace) {
        if (replace) {
            connectionProperties.clear();
        }
        for (String pair : properties.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                connectionProperties.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    public void init() throws SQLException {
        int colon = url.lastIndexOf(':');
        String host = url.substring(0, colon);
        int port = Integer.parseInt(url.substring(colon + 1));
        try {
            serverAddr = new ObServerAddr(InetAddress.getByName(host).getHostAddress(), port);
        } catch (UnknownHostException e) {
            throw new SQLException("unknown host " + host, e);
        }
        DruidDataSource druidDataSource = new DruidDataSource();
        druidDataSource.setDriver(new Driver());
        druidDataSource.setUrl(String.format("jdbc:oceanbase://%s:%d/%s", host, port, database));
        druidDataSource.setUsername(fullUsername);
        druidDataSource.setPassword(encryptedPassword != null ? decrypt(encryptedPassword) : password);
        druidDataSource.setConnectProperties(connectionProperties);
        druidDataSource.setConnectionInitSqls(connectionInitSqls);
        druidDataSource.setInitialSize(initialSize);
        druidDataSource.setMaxActive(maxActive);
        druidDataSource.setMinIdle(minIdle);
        druidDataSource.setMaxWait(maxWait);
        druidDataSource.setConnectTimeout(getConnectionTimeout);
        druidDataSource.setValidationQuery("select 1");
        druidDataSource.init();
        pool = druidDataSource;
        ObTableCache.getGlobalTableCache().register(clusterName(), tenantName(), this);
    }

    private static String decrypt(String encrypted) throws SQLException {
        try {
            return ConfigTools.decrypt(encrypted);
        } catch (Exception e) {
            throw new SQLException("cannot decrypt the password", e);
        }
    }

    private String clusterName() {
        if (fullUsername.contains("@") && fullUsername.contains("#")) {
            return fullUsername.substring(fullUsername.indexOf('#') + 1);
        }
        int colon = fullUsername.indexOf(':');
        return colon < 0 ? fullUsername : fullUsername.substring(0, colon);
    }

    private String tenantName() {
        if (fullUsername.contains("@") && fullUsername.contains("#")) {
            return fullUsername.substring(fullUsername.indexOf('@') + 1, fullUsername.indexOf('#'));
        }
        String[] parts = fullUsername.split(":", -1);
        return parts.length < 2 ? "" : parts[1];
    }

    public void close() {
        if (pool != null) {
            ObTableCache.getGlobalTableCache().unregister(clusterName(), tenantName(), this);
            pool.close();
        }
    }

    @Override
    public ObGroupConnection getConnection() throws SQLException {
        if (pool == null) {
            throw new SQLException("data source is not initialised");
        }
        return new ObGroupConnection(pool.getConnection(), serverAddr);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        throw new SQLFeatureNotSupportedException("the group data source logs in with its own user");
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(int seconds) {
    }

    @Override
    public int getLoginTimeout() {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
