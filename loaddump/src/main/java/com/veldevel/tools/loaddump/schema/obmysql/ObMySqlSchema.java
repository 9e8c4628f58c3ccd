/*
 * Produces a CREATE SCHEMA IF NOT EXISTS statement from the schema name plus the default character
 * set and collation fields. Those fields are set through the Lombok setters after construction.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.configure.Global;
import com.veldevel.tools.loaddump.schema.AbstractSchema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * @Description Schema of database objects
 */

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
public class ObMySqlSchema extends AbstractSchema {

    private String defaultCharacterSetName;

    private String defaultCollationName;


    public ObMySqlSchema(Global global, DbType dbType, String schemaName) {
        super(global, dbType, schemaName);
    }

    public ObMySqlSchema(Global global, DbType dbType, String catalogName, String schemaName) {
        super(global, dbType, catalogName, schemaName);
    }


    @Override
    public StringBuilder buildGrammar() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE SCHEMA IF NOT EXISTS ");

        // todo General syntax analysis is required
        sb.append(this.getSchemaName());
        // The schema name above is appended unquoted. StringBuilder appends a null charset or
        // collation as the text null, so both fields need setting before buildGrammar.
        sb.append(" DEFAULT CHARSET=").append(this.getDefaultCharacterSetName());
        sb.append(" DEFAULT COLLATE=").append(this.getDefaultCollationName());
        sb.append(" REPLICA_NUM=").append("??");
        sb.append(" PRIMARY_ZONE=").append("??");
        sb.append(" READ ONLY").append(" READ WRITE");
        sb.append(" DEFAULT TABLEGROUP=").append(" tablegroup_name");
        return sb;
    }

}
