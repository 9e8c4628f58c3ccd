/*
 * Holds the settings for connecting to an OceanBase server, and derives from them the JDBC URLs,
 * login user strings and init SQL for business sessions and system-tenant sessions. Instances come
 * only from the nested Builder. Its build() checks the host and port counts, picks the JDBC
 * protocol from the session config's HA mode and loads the driver class. It then creates a
 * SessionManager from the half-built key and, based on serverMode, a V3 or V4 metadata provider.
 * serverMode is read only after SessionManager.init(target) returns, so a null serverMode at that
 * point surfaces as a RuntimeException.
 */
package com.veldevel.tools.loaddump.common.model;

import com.google.common.base.Preconditions;
import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.enums.ObServerMode;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.metadata.MetadataProvider;
import com.veldevel.tools.loaddump.common.metadata.MetadataProviderV3;
import com.veldevel.tools.loaddump.common.metadata.MetadataProviderV4;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection parameters
 */
public class ConnectionKey implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(ConnectionKey.class);
    public static final String ROOT_USER = "root";
    public static final String PROXYRO_USER = "proxyro";

    private static final long serialVersionUID = -3156696875930969151L;

    private String jdbcProtocol = "jdbc:oceanbase://";
    private SessionConfig sessionConfig;

    /**
     * Either publicCloud or noSys makes hasNoSysPrivileges() true; publicCloud alone also makes
     * buildUser() return the bare user name.
     */
    private boolean publicCloud;
    private boolean noSys;
    /**
     * host and port come from splitting comma-separated strings in the Builder; build() requires
     * one port or exactly one port per host.
     */
    private String[] host;
    private String[] port;
    private String cluster;
    private String tenant;
    private String username;
    // username without tenant prefix/suffix
    private String connectUsername;
    private String password;
    private String database;
    /**
     * Used as the path of the business JDBC URL, while database (not this field) goes into the
     * TableEntryKey.
     */
    private String connectDatabase;

    /**
     * Transient, like metadataProvider and sessionManager, so all three are null after
     * deserialization until set again.
     */
    private transient String driverClassName;
    private String sysUser;
    private String sysPassword;
    private boolean useTraceLog = true;

    // metadata provider according to server version ( V3 or V4 )
    private transient MetadataProvider metadataProvider;

    // connection session
    private transient SessionManager sessionManager;

    // server mode of the database which are always same for every connection
    private ServerMode serverMode;

    /**
     * Set only through Builder.concurrency(); there is no instance setter.
     */
    private int concurrency;

    /**
     * Private, so a key can only be made by Builder.build().
     */
    private ConnectionKey() {}

    public boolean hasNoSysPrivileges() {
        return publicCloud || noSys;
    }

    /*
     * Get JDBC Url to access the `oceanbase` system table
     */
    public String getJdbcUrl4Sys() {
        return new StringBuilder().append(jdbcProtocol)
                .append(buildHostPortString())
                .append("/").append("oceanbase")
                .append(sessionConfig.getJdbcUrlOptionsString()).toString();
    }

    /*
     * Get JDBC Url to access the data table
     */
    public String getJdbcUrl4Biz() {
        // Same host list as the system URL, but the path is connectDatabase, so a null
        // connectDatabase yields the literal "null" in the URL.
        return jdbcProtocol + buildHostPortString()
                + "/" + connectDatabase + sessionConfig.getJdbcUrlOptionsString();
    }

    private String buildHostPortString() {
        StringBuilder sb = new StringBuilder();
        // Hosts beyond the port count fall back to port[0]: hosts [a,b,c] with ports [p] give size
        // 1 and "a:p,b:p,c:p"; with ports [p,q,r] each host is paired by index.
        int size = Math.min(host.length, port.length);
        String defaultPort = port[0];
        for (int i = 0; i < host.length; i++) {
            sb.append(host[i]).append(":").append(i < size ? port[i] : defaultPort);
            if (i < host.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Business sessions use the MySQL init SQL in MySQL mode and the Oracle init SQL otherwise.
     */
    @NonNull
    public List<String> getInitSql4Biz() {
        return serverMode.isMysqlMode() ? sessionConfig.getInitSql4Mysql() : sessionConfig.getInitSql4Oracle();
    }

    /**
     * System-tenant sessions always use the MySQL init SQL, whatever serverMode is.
     */
    @NonNull
    public List<String> getInitSql4Sys() {
        return sessionConfig.getInitSql4Mysql();
    }

    // such as `user@tenant#cluster`
    public String getDefaultUser() {
        return buildUser(getConnectUsername(), getTenant());
    }

    // such as `user@sys#cluster`
    public String getSysTenantUser() {
        return buildUser(getSysUser(), "sys");
    }

    private String buildUser(String user, String tenant) {
        if (isPublicCloud()) {
            return user;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(user);
        if (StringUtils.isNotBlank(tenant)) {
            sb.append("@").append(tenant);
        }
        String cluster = getCluster();
        if (StringUtils.isNotBlank(cluster)) {
            sb.append("#").append(cluster);
        }
        return sb.toString();
    }

    // create TableEntryKey
    public TableEntryKey createTableEntryKey(String table) {
        // A blank table name is rejected with IllegalArgumentException before any key is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(table), "Input table is null");
        // Maps this tool's ServerMode to the partition library's ObServerMode through its name and
        // version.
        ObServerMode mode = ObServerMode.from(serverMode.name(), serverMode.getVersion());
        return new TableEntryKey(cluster, tenant, database, table, mode);
    }

    public ObPartIdCalculator createPartitionIdCalculator(TableEntry tableEntry, boolean subsequentV4) {
        // The first argument is true only when the key lacks sys privileges and the server is
        // earlier than V4.
        return new ObPartIdCalculator(hasNoSysPrivileges() && serverMode.isPreviousV4(),
                tableEntry, subsequentV4);
    }

    @Override
    public String toString() {
        // Both passwords are masked so the key can be logged without printing credentials.
        StringBuilder sb = new StringBuilder(128);
        sb.append("ConnectionKey [ host: ").append(Arrays.toString(host));
        sb.append(", port: ").append(Arrays.toString(port));
        sb.append(", tenant: ").append(tenant);
        sb.append(", cluster: ").append(cluster);
        sb.append(", username: ").append(username);
        sb.append(", connectUsername: ").append(connectUsername);
        sb.append(", password: ******");
        sb.append(", database: ").append(database);
        sb.append(", connectDatabase: ").append(connectDatabase);
        sb.append(", sysUser: ").append(sysUser);
        sb.append(", sysPassword: ******");
        sb.append(", log: ").append(useTraceLog);
        sb.append(", sessionConfig").append(sessionConfig);
        return sb.append(" ]").toString();
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public boolean isPublicCloud() {
        return publicCloud;
    }

    public void setPublicCloud(boolean publicCloud) {
        this.publicCloud = publicCloud;
    }

    public boolean isNoSys() {
        return noSys;
    }

    public void setNoSys(boolean noSys) {
        this.noSys = noSys;
    }

    public String[] getHost() {
        return host;
    }

    public void setHost(String[] host) {
        this.host = host;
    }

    public String[] getPort() {
        return port;
    }

    public void setPort(String[] port) {
        this.port = port;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getConnectUsername() {
        return connectUsername;
    }

    public void setConnectUsername(String connectUsername) {
        this.connectUsername = connectUsername;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getConnectDatabase() {
        return connectDatabase;
    }

    public void setConnectDatabase(String connectDatabase) {
        this.connectDatabase = connectDatabase;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getSysUser() {
        return sysUser;
    }

    public void setSysUser(String sysUser) {
        this.sysUser = sysUser;
    }

    public String getSysPassword() {
        return sysPassword;
    }

    public void setSysPassword(String sysPassword) {
        this.sysPassword = sysPassword;
    }

    public boolean isUseTraceLog() {
        return useTraceLog;
    }

    public void setUseTraceLog(boolean useTraceLog) {
        this.useTraceLog = useTraceLog;
    }

    public MetadataProvider getMetadataProvider() {
        return metadataProvider;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public ServerMode getServerMode() {
        return serverMode;
    }

    public void setServerMode(ServerMode serverMode) {
        this.serverMode = serverMode;
    }

    public int getConcurrency() {
        return concurrency;
    }

    /**
     * Build connection key
     */
    public static class Builder {

        /**
         * A single instance mutated by every setter and returned as is by build(), so using the
         * Builder after build() changes the key already handed out.
         */
        private ConnectionKey target = new ConnectionKey();

        /**
         * Comma-separated list of OceanBase hosts
         */
        public Builder host(String host) {
            // "h1,h2" becomes the array [h1,h2]; the count is checked against the ports only in
            // build().
            target.host = StringUtils.split(host, ',');
            return this;
        }

        public Builder port(String port) {
            target.port = StringUtils.split(port, ',');
            return this;
        }

        public Builder cluster(String clusterName) {
            target.cluster = clusterName;
            return this;
        }

        public Builder tenant(String tenant) {
            target.tenant = tenant;
            return this;
        }

        public Builder username(String username) {
            target.username = username;
            return this;
        }

        public Builder connectUsername(String connectUsername) { // username without tenant prefix/suffix
            target.connectUsername = connectUsername;
            return this;
        }

        public Builder password(String password) {
            target.password = password;
            return this;
        }

        public Builder database(String database) {
            target.database = database;
            return this;
        }

        public Builder connectDatabase(String connectDatabase) {
            target.connectDatabase = connectDatabase;
            return this;
        }

        public Builder pubCloud(boolean pubCloud) {
            target.publicCloud = pubCloud;
            return this;
        }

        public Builder noSys(boolean noSys) {
            target.noSys = noSys;
            return this;
        }

        public Builder sysUser(String sysUser) {
            target.sysUser = sysUser;
            return this;
        }

        public Builder sysPassword(String sysPassword) {
            target.sysPassword = sysPassword;
            return this;
        }

        public Builder log(boolean log) {
            target.useTraceLog = log;
            return this;
        }

        public Builder concurrency(int threads) {
            target.concurrency = threads;
            return this;
        }

        public Builder sessionConfig(SessionConfig config) {
            target.sessionConfig = config;
            return this;
        }

        public ConnectionKey build() {
            // For example, 3 hosts with 1 port or 3 ports pass, while 3 hosts with 2 ports are
            // rejected.
            if (target.port.length != 1 && target.port.length != target.host.length) {
                throw new IllegalArgumentException("Unmatched hosts and ports");
            }
            // sessionConfig must be set before build(), because it supplies the HA mode here and
            // the URL options later.
            String jdbcHamode = target.sessionConfig.getJdbcHamode();
            if (StringUtils.isNotEmpty(jdbcHamode)) {
                target.jdbcProtocol = "jdbc:oceanbase:" + jdbcHamode + "://";
            }
            try {
                // Loads the OceanBase driver class; if it is absent, the error is logged and
                // rethrown as a RuntimeException.
                Class.forName(Constants.OCEANBASE_DRIVER_CLASS);
                target.driverClassName = Constants.OCEANBASE_DRIVER_CLASS;
                // create session manager
                target.sessionManager = new SessionManager().init(target);
                // create metadata provider
                log.info("Server Mode: {}", target.serverMode.toString());
                // Servers earlier than V4 get the V3 metadata provider, all others the V4 one;
                // both share the session manager created just above.
                target.metadataProvider = target.serverMode.isPreviousV4()
                        ? new MetadataProviderV3(target.sessionManager)
                        : new MetadataProviderV4(target.sessionManager);
            } catch (ClassNotFoundException e) {
                log.error("OceanBase Connector/J jar is not found in class path, "
                        + "you may check the integrity of this software");
                throw new RuntimeException(e);
            } catch (Exception e) {
                // Any other failure, including one from SessionManager.init, is wrapped in a
                // RuntimeException, so build() never throws a checked exception.
                throw new RuntimeException(e);
            }
            return target;
        }
    }

}
