/*
 * Holds session and JDBC settings in one static `Properties`, loaded once when the class is first
 * used. The static block reads the file named by the `session.configurationFile` system property.
 * For each known variable it stores either the file's value or a default, with numeric variables
 * forced to whole numbers. The range check runs only if the file had entries. Static getters then
 * read values by name and convert minutes or hours to other units.
 */
package com.veldevel.tools.loaddump.manager.session;

import com.alibaba.druid.pool.ha.PropertiesUtils;
import com.google.common.base.Preconditions;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.lang3.math.NumberUtils;

public class SessionProperties {

    /**
     * Read once at class load, so the system property must be set before anything touches this
     * class.
     */
    private static final String SESSION_PROPERTY_PATH = System.getProperty("session.configurationFile");
    /**
     * Declared before the static block, so the instance and its empty `SESSION_PROPERTIES` exist
     * when the block fills them.
     */
    private static final SessionProperties SINGLETON = new SessionProperties();
    private final Properties SESSION_PROPERTIES = new Properties();

    /**
     * Each constant pairs a property key with its default and whether it must be a whole number;
     * only keys listed here are given values at load.
     */
    enum SessionVariable {

        QUERY_FOR_INIT_SESSION("ob.timeout.for.query.metadata", "5", true),
        TRX_FOR_INIT_SESSION("ob.timeout.for.exec.ddl", "1", true),

        QUERY_FOR_DUMP_RECORD("ob.query.timeout.for.dump.record", "24", true),
        QUERY_FOR_EXEC_DML("ob.timeout.for.exec.dml", "1", true),
        TRX_FOR_DUMP_RECORD("ob.trx.timeout.for.dump.record", "24", true),
        NET_READ_FOR_DUMP_RECORD("ob.net.read.timeout.for.dump.record", "24", true),
        NET_READ_FOR_DUMP_CUSTOM("ob.net.read.timeout.for.dump.custom", "5", true),
        NET_WRITE_FOR_DUMP_RECORD("ob.net.write.timeout.for.dump.record", "24", true),

        PROXY_ROUTE_POLICY("ob.proxy.route.policy", "follower_first", false),

        JDBC_LOG("jdbc.url.log", "false", false),
        JDBC_USE_SSL("jdbc.url.use.ssl", "false", false),
        JDBC_USE_UNICODE("jdbc.url.use.unicode", "false", false),
        JDBC_SOCKET_TIMEOUT("jdbc.url.socket.timeout", "30", true),
        JDBC_CONNECT_TIMEOUT("jdbc.url.connect.timeout", "3", true),
        JDBC_CHARACTER_ENCODING("jdbc.url.character.encoding", "utf8", false),
        JDBC_USE_COMPRESSION("jdbc.url.use.compression", "true", false),
        JDBC_CACHE_PREP_STMTS("jdbc.url.cache.prep.stmts", "true", false),
        JDBC_NO_DATETIME_STRING_SYNC("jdbc.url.no.datetime.string.sync", "true", false),
        JDBC_USE_SERVER_PREP_STMTS("jdbc.url.use.server.prep.stmts", "true", false),
        JDBC_ALLOW_MULTI_QUERIES("jdbc.url.allow.multi.queries", "true", false),
        JDBC_REWRITE_BATCHED_STATEMENTS("jdbc.url.rewrite.batched.statements", "true", false),
        JDBC_USE_LOCAL_SESSION_STATE("jdbc.url.use.local.session.state", "true", false),
        JDBC_ZERO_DATETIME_BEHAVIOR("jdbc.url.zero.datetime.behavior", "convertToNull", false),
        JDBC_VERIFY_SERVER_CERTIFICATION("jdbc.url.verify.server.certificate", "false", false),
        JDBC_USE_PIPELINE_AUTH("jdbc.url.use.pipeline.auth", "false", false),
        JDBC_SOCKS_PROXY_HOST("jdbc.url.socks.proxy.host", null, false),
        JDBC_SOCKS_PROXY_PORT("jdbc.url.socks.proxy.port", null, false);


        private String defaultVal;
        private String variableName;
        private boolean numeric;

        SessionVariable(String variableName, String defaultVal, boolean numeric) {
            this.defaultVal = defaultVal;
            this.variableName = variableName;
            this.numeric = numeric;
        }

        /**
         * A missing value gives the default. A numeric variable falls back to its default when the
         * value does not parse as an `int`: `"abc"` or `"1.5"` for `jdbc.url.socket.timeout` gives
         * `"30"`, and `" 10"` also gives `"30"` because leading spaces are not trimmed.
         */
        public String getValue(String value) {
            if (value == null) {
                // An empty string stands in for a null default, because `Properties` rejects null
                // values in `put`.
                return defaultVal == null ? "" : defaultVal;
            }
            if (numeric) {
                int intVal = NumberUtils.toInt(value, Integer.parseInt(defaultVal));
                return Integer.toString(intVal);
            } else {
                return value;
            }
        }
    }

    static {
        Properties props = PropertiesUtils.loadProperties(SESSION_PROPERTY_PATH);
        for (SessionVariable variable : SessionVariable.values()) {
            String value = props.getProperty(variable.variableName);
            // Every enum key gets an entry here, so later lookups of these keys never return null.
            SINGLETON.SESSION_PROPERTIES.put(variable.variableName, variable.getValue(value));
        }
        // With no file entries, all values are the defaults, which already lie in range.
        if (props.size() > 0) {
            validateProperties();
        }
    }

    private SessionProperties() {
    }

    /**
     * Returns null for a key that is neither an enum variable nor set through `setString`.
     */
    public static String getString(@NonNull String variableName) {
        return SINGLETON.SESSION_PROPERTIES.getProperty(variableName);
    }

    /**
     * Values set here are not checked, and they are read by every later getter, including the unit
     * conversions.
     */
    public static void setString(@NonNull String variableName, String value) {
        SINGLETON.SESSION_PROPERTIES.setProperty(variableName, value);
    }

    /**
     * A key with no stored value makes `parseLong` throw `NumberFormatException`, as does a
     * non-numeric value stored through `setString`.
     */
    private static long getLong(@NonNull String variableName) {
        return Long.parseLong(SINGLETON.SESSION_PROPERTIES.getProperty(variableName));
    }

    public static boolean getBoolean(@NonNull String variableName) {
        return Boolean.parseBoolean(SINGLETON.SESSION_PROPERTIES.getProperty(variableName));
    }

    public static long minToMills(@NonNull String variableName) {
        return TimeUnit.MINUTES.toMillis(getLong(variableName));
    }

    /**
     * With the default `"5"` for `ob.timeout.for.query.metadata` this gives 5 × 60,000,000 =
     * 300,000,000 microseconds.
     */
    public static long minToMicros(@NonNull String variableName) {
        return TimeUnit.MINUTES.toMicros(getLong(variableName));
    }

    /**
     * With the default `"24"` this gives 86,400,000,000 microseconds, and `hourToSeconds` gives
     * 86,400.
     */
    public static long hourToMicros(@NonNull String variableName) {
        return TimeUnit.HOURS.toMicros(getLong(variableName));
    }

    public static long hourToSeconds(@NonNull String variableName) {
        return TimeUnit.HOURS.toSeconds(getLong(variableName));
    }

    /**
     * Both timeouts must be within 0 to 30 inclusive. Out-of-range values fail with
     * `IllegalArgumentException` from `Preconditions`, and a parse failure is rethrown as the same
     * type, so class loading fails either way.
     */
    private static void validateProperties() {
        try {
            int socketTimeout = Integer.parseInt(SINGLETON.SESSION_PROPERTIES.getProperty("jdbc.url.socket.timeout", "30"));
            int connectionTimeout = Integer.parseInt(SINGLETON.SESSION_PROPERTIES.getProperty("jdbc.url.connect.timeout", "3"));
            Preconditions.checkArgument(socketTimeout >= 0 && socketTimeout <= 30,
                    "The variable \"jdbc.url.socket.timeout\" is out of range. Valid range: [0,30]");
            Preconditions.checkArgument(connectionTimeout >= 0 && connectionTimeout <= 30,
                    "The variable \"jdbc.url.connect.timeout\" is out of range. Valid range: [0,30]");
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Parse session.properties failed. Error: " + e);
        }
    }
}
