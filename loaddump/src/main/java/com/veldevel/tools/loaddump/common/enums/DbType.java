package com.veldevel.tools.loaddump.common.enums;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.model.Version;

import org.apache.commons.lang3.StringUtils;

/**
 * Product family and version of a schema's database. The constants mark the versions where the
 * metadata queries or the DDL grammar change; {@link #valueOf(String, String)} gives the type of a
 * connected server with its real version.
 */
public final class DbType {

    private static final String OBMYSQL = "OBMYSQL";
    private static final String OBORACLE = "OBORACLE";

    /**
     * These constants mark version thresholds; the comparisons below look at the version only,
     * never the family, so compare types of the same family.
     */
    public static final DbType OBMYSQL_14 = new DbType(OBMYSQL, "1.4");
    public static final DbType OBMYSQL_21 = new DbType(OBMYSQL, "2.1");
    public static final DbType OBMYSQL_22 = new DbType(OBMYSQL, "2.2");
    public static final DbType OBMYSQL_2210 = new DbType(OBMYSQL, "2.2.10");
    public static final DbType OBMYSQL_2230 = new DbType(OBMYSQL, "2.2.30");
    public static final DbType OBMYSQL_2271 = new DbType(OBMYSQL, "2.2.71");
    public static final DbType OBMYSQL_323 = new DbType(OBMYSQL, "3.2.3");
    public static final DbType OBMYSQL_40 = new DbType(OBMYSQL, "4.0");
    public static final DbType OBMYSQL_4100 = new DbType(OBMYSQL, "4.1.0.0");

    public static final DbType OBORACLE_21 = new DbType(OBORACLE, "2.1");
    public static final DbType OBORACLE_22 = new DbType(OBORACLE, "2.2");
    public static final DbType OBORACLE_2220 = new DbType(OBORACLE, "2.2.20");
    public static final DbType OBORACLE_2230 = new DbType(OBORACLE, "2.2.30");
    public static final DbType OBORACLE_2250 = new DbType(OBORACLE, "2.2.50");
    public static final DbType OBORACLE_2270 = new DbType(OBORACLE, "2.2.70");
    public static final DbType OBORACLE_2271 = new DbType(OBORACLE, "2.2.71");
    public static final DbType OBORACLE_322 = new DbType(OBORACLE, "3.2.2");
    public static final DbType OBORACLE_40 = new DbType(OBORACLE, "4.0");

    private final String type;
    private final String version;

    /**
     * equals is not overridden, so a type made by valueOf is never == or equal to a constant with
     * the same text; compare with the isPrior/isSubsequent methods.
     */
    private DbType(String type, String version) {
        this.type = type;
        this.version = version;
    }

    /**
     * @param serverModeName {@link ServerMode#name()}, MYSQL or ORACLE
     * @param version the server version, e.g. "4.2.1.0"
     */
    public static DbType valueOf(String serverModeName, String version) {
        Preconditions.checkArgument(StringUtils.isNotBlank(version), "Server version is blank");
        // Any mode but MySQL becomes OBORACLE; an unknown mode name throws from ServerMode.of. The
        // version is trimmed, so " 4.0 " is stored as "4.0".
        return new DbType(ServerMode.of(serverModeName).isMysqlMode() ? OBMYSQL : OBORACLE, version.trim());
    }

    /**
     * @return the family, the same for every OBMYSQL_* (or OBORACLE_*) type
     */
    public String getType() {
        return type;
    }

    public Version getRealVersion() {
        // A new Version is built on each call.
        return new Version(version);
    }

    public boolean isMySqlType() {
        return OBMYSQL.equals(type);
    }

    /**
     * @return true if this version is older than the other's
     */
    public boolean isPrior(DbType other) {
        return compareTo(other) < 0;
    }

    /**
     * @return true if this version is older than or equal to the other's
     */
    public boolean isPriorFrom(DbType other) {
        return compareTo(other) <= 0;
    }

    /**
     * @return true if this version is newer than the other's
     */
    public boolean isSubsequent(DbType other) {
        return compareTo(other) > 0;
    }

    /**
     * @return true if this version is newer than or equal to the other's
     */
    public boolean isSubsequentFrom(DbType other) {
        return compareTo(other) >= 0;
    }

    private int compareTo(DbType other) {
        return ServerMode.compareVersion(version, other.version);
    }

    @Override
    public String toString() {
        return type + "(" + version + ")";
    }
}
