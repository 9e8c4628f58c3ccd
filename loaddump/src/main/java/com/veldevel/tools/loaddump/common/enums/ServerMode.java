package com.veldevel.tools.loaddump.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 目标库的兼容模式. The version and the case flag are read from the server once per session set-up
 * (SessionManager) and kept on the constant.
 */
public enum ServerMode {

    MYSQL('`'),
    ORACLE('"');

    private static final Set<String> NUMERIC_TYPES = new HashSet<>(Arrays.asList("tinyint", "smallint",
            "mediumint", "int", "integer", "bigint", "decimal", "numeric", "number", "float", "double", "real",
            "binary_float", "binary_double"));
    private static final Set<String> CHARACTER_TYPES = new HashSet<>(Arrays.asList("char", "varchar", "varchar2",
            "nchar", "nvarchar2", "tinytext", "text", "mediumtext", "longtext", "clob", "nclob", "enum", "set",
            "json"));

    private final char quote;
    /**
     * The constants are shared by the whole JVM, so the last session set-up wins; volatile makes a
     * write from one thread visible to the others.
     */
    private volatile String version;
    private volatile boolean caseSensitive;

    ServerMode(char quote) {
        this.quote = quote;
    }

    /**
     * @param mode the value of the variable ob_compatibility_mode, e.g. "MYSQL" or "ORACLE"
     */
    public static ServerMode of(String mode) {
        for (ServerMode serverMode : values()) {
            // A null or unknown mode throws IllegalArgumentException.
            if (serverMode.name().equalsIgnoreCase(mode == null ? null : mode.trim())) {
                return serverMode;
            }
        }
        throw new IllegalArgumentException("Unknown server mode: " + mode);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isMysqlMode() {
        return this == MYSQL;
    }

    public boolean isOracleMode() {
        return this == ORACLE;
    }

    /**
     * @return true if the server version is older than the given one
     */
    public boolean isPrevious(String version) {
        // Before setVersion the version is null and counts as 0, so every isPrevious* check with a
        // non-zero bound is true.
        return compareVersion(this.version, version) < 0;
    }

    /**
     * @return true if the server version is the given one or newer
     */
    public boolean isSubsequent(String version) {
        return compareVersion(this.version, version) >= 0;
    }

    public boolean isPreviousV2() {
        return isPrevious("2.0.0.0");
    }

    public boolean isPreviousV2250() {
        return isPrevious("2.2.50");
    }

    public boolean isPreviousV2270() {
        return isPrevious("2.2.70");
    }

    public boolean isPreviousV3230() {
        return isPrevious("3.2.3.0");
    }

    public boolean isPreviousV4() {
        return isPrevious("4.0.0.0");
    }

    public boolean isOb3x() {
        return isSubsequent("3.0.0.0") && isPreviousV4();
    }

    /**
     * Quotes an identifier: `name` in MySQL mode, "name" in Oracle mode; a quote inside is doubled.
     */
    public String wrapName(String name) {
        String q = String.valueOf(quote);
        // E.g. in MySQL mode "a`b" becomes "`a``b`". A null name throws NullPointerException.
        return q + name.replace(q, q + q) + q;
    }

    /**
     * The name an unquoted identifier resolves to: upper case in Oracle mode; in MySQL mode as is
     * when names are case-sensitive (lower_case_table_names = 0), else lower case.
     */
    public String toCaseSensitiveName(String name) {
        // Oracle mode ignores the case flag.
        if (isOracleMode()) {
            return name.toUpperCase(Locale.ROOT);
        }
        return caseSensitive ? name : name.toLowerCase(Locale.ROOT);
    }

    /**
     * Whether a value of the data type is written as a quoted literal: every type but the numeric
     * ones.
     */
    public boolean isNeedQuote(String dataTypeName) {
        // A null or unknown type name needs a quote, since only listed numeric types skip it.
        return !NUMERIC_TYPES.contains(baseTypeName(dataTypeName));
    }

    /**
     * Whether a value of the data type is character data whose special characters need escaping.
     */
    public boolean isNeedEscape(String dataTypeName) {
        return CHARACTER_TYPES.contains(baseTypeName(dataTypeName));
    }

    private static String baseTypeName(String dataTypeName) {
        if (dataTypeName == null) {
            return "";
        }
        // The length or precision is dropped: "decimal(10,2)" becomes "decimal".
        int bracket = dataTypeName.indexOf('(');
        String name = bracket < 0 ? dataTypeName : dataTypeName.substring(0, bracket);
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Compares dotted versions part by part as numbers, so "4.0" equals "4.0.0.0" and "2.2.71" is
     * newer than "2.2.7". Only the leading digits of a part count; a null version counts as 0.
     */
    static int compareVersion(String v1, String v2) {
        // split drops trailing empty parts, so "4.0." reads as "4.0".
        String[] p1 = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] p2 = v2 == null ? new String[0] : v2.trim().split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int c = Long.compare(versionPart(p1, i), versionPart(p2, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0L;
        }
        int end = 0;
        // At most 18 digits are read, so Long.parseLong cannot overflow. "3rc1" reads as 3, and a
        // part with no leading digit reads as 0.
        while (end < parts[i].length() && end < 18 && Character.isDigit(parts[i].charAt(end))) {
            end++;
        }
        return end == 0 ? 0L : Long.parseLong(parts[i].substring(0, end));
    }
}
