/*
 * Represents an Oracle-mode schema as the user that owns its objects, so its grammar is a CREATE
 * USER statement built from the schema name alone.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.configure.Global;
import com.veldevel.tools.loaddump.schema.AbstractSchema;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Schema of Oracle mode, where the schema is the user owning the objects
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleSchema extends AbstractSchema {

    public ObOracleSchema(Global global, DbType dbType, String schemaName) {
        super(global, dbType, schemaName);
    }

    @Override
    public StringBuilder buildGrammar() {
        // The name goes between double quotes as it stands, which keeps its case; no password or
        // other clause is appended here.
        return new StringBuilder("CREATE USER \"").append(getSchemaName()).append("\"");
    }
}
