package com.veldevel.obtools.dbdiff.enums;

/**
 * Stand-in for the DDL conversion tool's database types: the MySQL versions a third-party dump
 * comes from and the target database's two modes, each read and written in a druid dialect.
 */
public enum DbType {
    MYSQL_56(com.alibaba.druid.DbType.mysql),
    MYSQL_57(com.alibaba.druid.DbType.mysql),
    MYSQL_80(com.alibaba.druid.DbType.mysql),
    OB_MYSQL(com.alibaba.druid.DbType.mysql),
    OB_ORACLE(com.alibaba.druid.DbType.oracle);

    private final com.alibaba.druid.DbType dialect;

    DbType(com.alibaba.druid.DbType dialect) {
        this.dialect = dialect;
    }

    /**
     * The target database's type for its server mode name ("MYSQL" or "ORACLE", any case); the
     * stand-in has one type per mode, whatever the version.
     */
    public static DbType valueOf(String serverMode, String version) {
        return "ORACLE".equalsIgnoreCase(serverMode) ? OB_ORACLE : OB_MYSQL;
    }

    public com.alibaba.druid.DbType getDialect() {
        return dialect;
    }
}
