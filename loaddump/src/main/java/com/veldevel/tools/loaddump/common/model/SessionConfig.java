/*
 * Holds per-session database settings parsed from JSON: init SQL lists keyed by database tag, JDBC
 * URL options, an HA mode string and direct-path load timeouts. fromJson builds an instance with
 * Jackson, after which callers read or add init statements and options. getJdbcUrlOptionsString
 * renders the options as a URL query string, but first runs the SSL check, which can set JVM-wide
 * trust store properties or delete SSL keys from the shared options map. The add and set methods
 * are synchronized; the readers are not.
 */
package com.veldevel.tools.loaddump.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.collections.MapUtils;

public class SessionConfig {
    private static final String ORACLE_TAG = "oracle";
    private static final String MYSQL_TAG = "mysql";
    /**
     * Keys stripped from jdbcUrlOptions when useSSL is not "true".
     */
    private static final Set<String> JDBC_SECURE_PARAMETERS =
            Sets.newHashSet("useSSL", "requireSSL", "disableSslHostnameVerification", "trustStore",
                    "trustStorePassword", "keyStore", "keyStorePassword");

    @JsonProperty("init_sql")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<String, List<String>> initSql = new HashMap<>();

    @JsonProperty("jdbc_url_options")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<String, String> jdbcUrlOptions = new HashMap<>();

    @JsonProperty("jdbc_hamode")
    private String jdbcHamode;

    @JsonProperty("direct_path_load")
    private DirectPathConfig directPathLoad;

    /**
     * Any failure, such as a missing file or malformed JSON, surfaces as IllegalArgumentException
     * with the cause attached.
     */
    public static SessionConfig fromJson(@NonNull File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return new ObjectMapper().readValue(fis, SessionConfig.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("Parse session configuration file failed. Error: ", e);
        }
    }

    @NonNull
    public List<String> getInitSql4Oracle() {
        // A missing tag yields a fresh empty list that is not stored, so adding to it leaves the
        // config unchanged; a present tag returns the stored list itself.
        return Optional.ofNullable(initSql).map(map -> map.get(ORACLE_TAG)).orElse(new ArrayList<>());
    }

    @NonNull
    public List<String> getInitSql4Mysql() {
        return Optional.ofNullable(initSql).map(map -> map.get(MYSQL_TAG)).orElse(new ArrayList<>());
    }

    @NonNull
    public String getJdbcUrlOptionsString() {
        // An empty or null map gives "", so no "?" is appended to the URL.
        if (MapUtils.isEmpty(jdbcUrlOptions)) {
            return "";
        }
        // Must run before joining because it may remove SSL keys; e.g. {useSSL=false,
        // trustStore=x, a=1} renders as "?a=1". Entry order follows HashMap iteration, and values
        // are joined without URL encoding.
        handleJdbcSecureOptions();
        return "?" + jdbcUrlOptions.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    // with SSL enabled, verify the trust store and export a local one as JVM properties; otherwise drop SSL options
    private void handleJdbcSecureOptions() {
        if ("true".equalsIgnoreCase(getJdbcOptionByKey("useSSL"))) {
            String trustStore = getJdbcOptionByKey("trustStore");
            Preconditions.checkArgument(trustStore != null, "trustStore is undefined in session.config.json");

            String trustStorePassword = getJdbcOptionByKey("trustStorePassword");
            Preconditions.checkArgument(trustStorePassword != null,
                    "trustStorePassword is undefined in session.config.json");

            // A remote trust store is only checked for yielding at least one byte; the JVM
            // properties below are not set for it.
            if (trustStore.startsWith("http://") || trustStore.startsWith("https://")) {
                try (InputStream is = new URL(trustStore).openStream()) {
                    Preconditions.checkArgument(is.read() != -1, "trustStore: \"%s\" is not exists", trustStore);
                } catch (Exception ex) {
                    throw new IllegalArgumentException("trustStore: \"" + trustStore + "\" is not exists");
                }
            } else {
                Preconditions.checkArgument(FileUtils.exists(trustStore),
                        "trustStore: \"%s\" is not exists", trustStore);
                // These system properties are process-wide, so they apply to every SSL connection
                // the JVM opens afterwards.
                System.setProperty("javax.net.ssl.trustStore", trustStore);
                System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
            }
        } else {
            // Reached when useSSL is absent or any value other than "true" in any case; the
            // removal mutates the map, so later calls no longer see these keys.
            JDBC_SECURE_PARAMETERS.forEach(key -> {
                String removedValue = jdbcUrlOptions.remove(key);
            });
        }
    }

    @Nullable
    public String getJdbcOptionByKey(String key) {
        return jdbcUrlOptions.get(key);
    }

    public synchronized void setJdbcOption(String key, String value) {
        jdbcUrlOptions.put(key, value);
    }

    public synchronized void addInitSql4Mysql(String sql) {
        initSql.computeIfAbsent(MYSQL_TAG, key -> new ArrayList<>()).add(sql);
    }

    public synchronized void addInitSql4Oracle(String sql) {
        initSql.computeIfAbsent(ORACLE_TAG, key -> new ArrayList<>()).add(sql);
    }

    /**
     * Appends to both lists, so the statement runs whichever database the session targets.
     */
    public synchronized void addInitSql4Both(String sql) {
        initSql.computeIfAbsent(MYSQL_TAG, key -> new ArrayList<>()).add(sql);
        initSql.computeIfAbsent(ORACLE_TAG, key -> new ArrayList<>()).add(sql);
    }

    public boolean useOracleStreamResultSet() {
        // Enabled by the URL option extendOracleResultSetClass, e.g. "TRUE" matches because the
        // check ignores case.
        return jdbcUrlOptions != null && "true".equalsIgnoreCase(jdbcUrlOptions.get("extendOracleResultSetClass"));
    }

    public String getJdbcHamode() {
        return jdbcHamode;
    }

    public DirectPathConfig getDirectPathLoad() {
        return directPathLoad;
    }

    /**
     * Fields absent from the JSON stay 0.
     */
    public static class DirectPathConfig {
        @JsonProperty("task_timeout_ms")
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private long taskTimeout;

        @JsonProperty("heartbeat_timeout_ms")
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private long heartbeatTimeout;

        @JsonProperty("heartbeat_interval_ms")
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private long heartbeatInterval;

        public long getTaskTimeout() {
            return taskTimeout;
        }

        public long getHeartbeatTimeout() {
            return heartbeatTimeout;
        }

        public long getHeartbeatInterval() {
            return heartbeatInterval;
        }
    }

}
