/*
 * Holds what every object of one schema shares: the Global configuration, the catalog and schema
 * names and the database type. The current type and name can be replaced later, while originDbType
 * and originSchemaName keep their constructor values, so owned objects can build names under
 * either. With JsonTypeInfo.Id.CLASS, Jackson records the concrete class name, so a stored schema
 * can be read back as ObMySqlSchema or ObOracleSchema.
 */
package com.veldevel.tools.loaddump.schema;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.configure.Global;
import com.veldevel.tools.loaddump.schema.base.IGrammar;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlSchema;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleSchema;

import java.util.Objects;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ObMySqlSchema.class, name = "ObMySqlSchema"),
        @JsonSubTypes.Type(value = ObOracleSchema.class, name = "ObOracleSchema")})
public abstract class AbstractSchema implements IGrammar {

    /**
     * 全局配置
     */
    private Global global;

    /**
     * schema 方言，例如 oceanbase-mysql/oceanbase-oracle/mysql/oracle/...
     */
    private DbType dbType;

    private String catalogName;

    /**
     * For example, in mysql the database name is placed in the databasename field, and in
     * oceanbase-oracle it is the user.
     */
    private String schemaName;

    /**
     * 初始的 dbType；当前 dbType 可能被替换。
     */
    private DbType originDbType;

    /**
     * 初始的 schema 名称；当前 schemaName 可能被替换。
     */
    private String originSchemaName;

	public AbstractSchema(Global global, DbType dbType, String schemaName) {
        // The catalog name is left null.
        this(global, dbType, null, schemaName);
    }

    public AbstractSchema(Global global, DbType dbType, String catalogName, String schemaName) {
        this.global = global;
        this.dbType = dbType;
        // The origin fields start equal to the current ones, and only their own setters change
        // them.
        this.originDbType = dbType;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.originSchemaName = schemaName;
    }

	@Override
	public int hashCode() {
		// Only catalogName and schemaName count. Changing the schema name through setSchemaName or
		// reverseMetadata changes the hash of a schema already held in a hash-based collection.
		return Objects.hash(this.catalogName, this.schemaName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AbstractSchema)) {
			return false;
		}
		AbstractSchema other = (AbstractSchema) obj;
		return Objects.equals(this.catalogName, other.catalogName)
				&& Objects.equals(this.schemaName, other.schemaName);
	}

	// Leaves every field null, including global, which AbstractOwnership's name builders need.
	public AbstractSchema() {
		super();
	}

	public Global getGlobal() {
		return this.global;
	}

	public void setGlobal(Global global) {
		this.global = global;
	}

	public void setDbType(DbType dbType) {
		this.dbType = dbType;
	}

	public DbType getDbType() {
		return this.dbType;
	}

	public String getCatalogName() {
		return this.catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getSchemaName() {
		return this.schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public DbType getOriginDbType() {
		return this.originDbType;
	}

	public void setOriginDbType(DbType originDbType) {
		this.originDbType = originDbType;
	}

	public String getOriginSchemaName() {
		return this.originSchemaName;
	}

	public void setOriginSchemaName(String originSchemaName) {
		this.originSchemaName = originSchemaName;
	}

}
