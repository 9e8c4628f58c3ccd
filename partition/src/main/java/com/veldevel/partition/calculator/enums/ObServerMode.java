/*
 * Holds a server's compatibility mode and parsed Version, built only through the static factories
 * because the constructor is private. The mode is always one of the two strings OBMYSQL or
 * OBORACLE set by those factories. Version comparisons go through Version's equals and
 * isNewerThan.
 */
package com.veldevel.partition.calculator.enums;

import com.veldevel.partition.calculator.model.Version;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class ObServerMode {

    private final String mode;
    private final Version version;

    private ObServerMode(String mode, String version) {
        this.mode = mode;
        this.version = new Version(version);
    }

    public static ObServerMode fromMySql(String version) {
        return new ObServerMode("OBMYSQL", version);
    }

    public static ObServerMode fromOracle(String version) {
        return new ObServerMode("OBORACLE", version);
    }

    public static ObServerMode from(String mode, String version) {
        if (StringUtils.isBlank(mode)) {
            throw new IllegalArgumentException("input mode is null");
        }
        if (StringUtils.isBlank(version)) {
            throw new IllegalArgumentException("input version is null");
        }

        // Any mode containing "oracle" in any case, such as "OB_ORACLE", becomes OBORACLE; every
        // other non-blank mode, including unrecognised ones, becomes OBMYSQL.
        String lowerCase = mode.toLowerCase(Locale.getDefault());
        return lowerCase.contains("oracle") ? fromOracle(version) : fromMySql(version);
    }

    public boolean isOracleMode() {
        return "ORACLE".equalsIgnoreCase(getMode()) || "OBORACLE".equalsIgnoreCase(getMode());
    }

    public boolean isSubsequentFrom(String version) {
        if (StringUtils.isBlank(version)) {
            throw new IllegalArgumentException("null version");
        }

        Version ver = new Version(version);
        // The check is inclusive: a server at exactly the given version counts as subsequent.
        return getVersion().equals(ver) || getVersion().isNewerThan(ver);
    }

    public String getMode() {
        return mode;
    }

    public Version getVersion() {
        return version;
    }
}
