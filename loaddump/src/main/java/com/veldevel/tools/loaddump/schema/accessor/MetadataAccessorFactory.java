/*
 * Builds either a metadata accessor or an empty database model for the database type set in a
 * Configure. Both methods read the type from the configure and compare its type string with
 * OBMYSQL_14 and OBORACLE_22, choosing the MySQL-mode or Oracle-mode class. Any other type throws
 * UnsupportedProductException. The accessor from get has already had init() run, while
 * emptyDatabase only wraps a schema named from the configure.
 */
package com.veldevel.tools.loaddump.schema.accessor;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedProductException;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.configure.Global;
import com.veldevel.tools.loaddump.schema.AbstractDatabase;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlDatabase;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlSchema;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleDatabase;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleSchema;

/**
 * {@link MetadataAccessor} 工厂
 *
 */
public final class MetadataAccessorFactory {

    /**
     * 获取 {@link MetadataAccessor}
     *
     * @param configure 配置
     * @return {@link MetadataAccessor}
     */
    public static MetadataAccessor get(Configure configure) {
        Preconditions.checkArgument(configure != null, "The configure is null");
        DbType dbType = configure.getDbType();
        // A type whose string matches OBMYSQL_14's ignoring case selects the MySQL-mode accessor.
        if (DbType.OBMYSQL_14.getType().equalsIgnoreCase(dbType.getType())) {
            // The result of init() is returned, so callers receive the accessor after init has
            // run.
            return new ObMySqlMetadataAccessor(configure).init();
        } else if (DbType.OBORACLE_22.getType().equalsIgnoreCase(dbType.getType())) {
            return new ObOracleMetadataAccessor(configure).init();
        } else {
            throw new UnsupportedProductException(
                "Invoke MetadataAccessorFactory.get(Configure configure) failed. The product: "
                    + dbType + " is unsupported");
        }
    }

    /**
     * 空白数据库
     *
     * @param configure 配置
     * @return {@link AbstractDatabase}
     */
    public static AbstractDatabase emptyDatabase(Configure configure) {
        Preconditions.checkArgument(configure != null, "The configure is null");
        Global global = configure.getGlobal();
        DbType dbType = configure.getDbType();
        String schemaName = configure.getSchemaName();

        Preconditions.checkArgument(dbType != null, "The DbType is null");
        // Unlike get, equals is used here, so the type string must match in case too.
        if (DbType.OBMYSQL_14.getType().equals(dbType.getType())) {
            return new ObMySqlDatabase(new ObMySqlSchema(global, dbType, schemaName));
        } else if (DbType.OBORACLE_22.getType().equals(dbType.getType())) {
            // For OBORACLE_22, this returns an ObOracleDatabase whose single schema carries the
            // configured global settings and schema name.
            return new ObOracleDatabase(new ObOracleSchema(global, dbType, schemaName));
        } else {
            throw new UnsupportedProductException(
                "Invoke MetadataAccessorFactory.emptyDatabase failed. The product: "
                    + dbType + " is unsupported");
        }
    }

}
