package com.veldevel.tools.loaddump.utils;

import com.veldevel.tools.loaddump.common.enums.ServerMode;

import java.util.Locale;

/**
 * 字符串工具类
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Null-safe: two nulls count as equal, so this returns false for them, and true when only one
     * side is null.
     */
    public static boolean notEquals(String str1, String str2) {
        return !equals(str1, str2);
    }

    public static boolean notEqualsIgnoreCase(String str1, CharSequence str2) {
        return !equalsIgnoreCase(str1, str2);
    }

    /**
     * Quotes an identifier for the server mode, e.g. t1 gives `t1` (MySQL) or "t1" (Oracle).
     */
    public static String quoteSqlIdentifier(String identifier, ServerMode serverMode) {
        return identifier == null ? null : serverMode.wrapName(identifier);
    }

    /**
     * Strips the quotes of a quoted identifier (a doubled quote inside becomes one). An unquoted
     * identifier resolves as the server does: upper case in Oracle mode, as is in MySQL mode.
     */
    public static String unquoteSqlIdentifier(String identifier, ServerMode serverMode) {
        // Null and the empty string come back unchanged in both modes.
        if (isEmpty(identifier)) {
            return identifier;
        }
        String quote = serverMode.isOracleMode() ? "\"" : "`";
        // The length check keeps a lone quote character, which both starts and ends with the
        // quote, from reaching substring(1, 0).
        if (identifier.length() > 1 && identifier.startsWith(quote) && identifier.endsWith(quote)) {
            return identifier.substring(1, identifier.length() - 1).replace(quote + quote, quote);
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale, so "id" always
        // becomes "ID".
        return serverMode.isOracleMode() ? identifier.toUpperCase(Locale.ROOT) : identifier;
    }

    /**
     * Like {@link #unquoteSqlIdentifier}, but MySQL-mode names come out in lower case, as column
     * names are case-insensitive there and the column metadata keeps them in lower case.
     */
    public static String unquoteColumnIdentifier(String identifier, ServerMode serverMode) {
        String name = unquoteSqlIdentifier(identifier, serverMode);
        return name != null && serverMode.isMysqlMode() ? name.toLowerCase(Locale.ROOT) : name;
    }

    /**
     * Wraps a value in single quotes for a LOAD DATA / SELECT INTO clause; a single quote inside is
     * escaped with a backslash.
     */
    public static String wrapWithQuot(String str) {
        return str == null ? null : "'" + str.replace("'", "\\'") + "'";
    }

    public static String wrapWithQuot(Character c) {
        return c == null ? null : wrapWithQuot(String.valueOf(c));
    }
}
