package com.veldevel.obtools.dbdiff.configure;

import com.veldevel.obtools.dbdiff.enums.DbType;

/**
 * Stand-in for the DDL conversion tool's configuration of one side of a conversion. Of its
 * settings and schema name the stand-in converter reads only the database type.
 */
public class Configure {
    private final DbType dbType;

    public Configure(Global global, DbType dbType, String schemaName) {
        this.dbType = dbType;
    }

    public DbType getDbType() {
        return dbType;
    }
}
