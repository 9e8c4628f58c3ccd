/*
 * Maps a configured compat-mode name such as "mysql57" to one of three constants, each paired with
 * a dbdiff DbType. Callers resolve a mode through of and then read getDbType.
 */
package com.veldevel.tools.loaddump.common.enums;

import lombok.NonNull;

/**
 * OceanBase mysql 租户的 mysql 版本
 */
public enum CompatMode {
    MYSQL56("mysql56", com.veldevel.obtools.dbdiff.enums.DbType.MYSQL_56),
    MYSQL57("mysql57", com.veldevel.obtools.dbdiff.enums.DbType.MYSQL_57),
    MYSQL80("mysql80", com.veldevel.obtools.dbdiff.enums.DbType.MYSQL_80),;

    final String name;
    final com.veldevel.obtools.dbdiff.enums.DbType dbType;

    /**
     * Cached once, so each of call loops over the same array instead of taking a new copy from
     * values().
     */
    private static final CompatMode[] COMPAT_MODES = CompatMode.values();

    CompatMode(String name, com.veldevel.obtools.dbdiff.enums.DbType dbType) {
        this.name = name;
        this.dbType = dbType;
    }

    /**
     * 根据配置的版本名称获取 CompatMode
     * 
     * @param name 激活的配置名
     * @return 返回实际生效的 CompatMode
     */
    public static @NonNull CompatMode of(@NonNull String name) {
        // The match ignores case, so "MySQL80" yields MYSQL80. A name that matches no constant
        // falls through to the exception instead of returning null.
        for (CompatMode mode : COMPAT_MODES) {
            if (mode.name.equalsIgnoreCase(name)) {
                return mode;
            }
        }
        throw new IllegalArgumentException(
                "Unknown compat mode: " + name + ". Available options: mysql56, mysql57 and mysql80");
    }

    public String getName() {
        return name;
    }

    public com.veldevel.obtools.dbdiff.enums.DbType getDbType() {
        return dbType;
    }
}
