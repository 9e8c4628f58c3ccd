/*
 * Common base for OceanBase MySQL-mode constraints, adding index metadata fields, backtick quoting
 * and a check that rejects generated key columns. Lombok generates the accessors, toString, and
 * equals and hashCode that include superclass state. The generated-column check looks up each
 * constraint column in columnMapping, so that mapping must be set before the check is called.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractConstraint;
import com.veldevel.tools.loaddump.schema.base.KeyColumn;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @description: Abstract constraint of OceanBase MySQL mode
 */


@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public abstract class AbstractObMySqlConstraint extends AbstractConstraint {
    /**
     * Maps index type names to USING clause text with a leading space; HASH and BTREE are the only
     * entries.
     */
    private final Map<String, String> indexTypeMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = -1637246424096953846L;
        {
            put("HASH", " USING HASH");
            put("BTREE", " USING BTREE");
        }
    };
    private String constraintCatalog;
    private String nonunique;
    private String indexSchema;
    private String indexName;
    private String collation;
    private String cardinality;

    @Deprecated
    private String subPart;
    private String packed;
    private String nullable;
    private String indexType;
    private String comment;
    private String indexComment;
    private String positionInUniqueConstraint;
    private String matchOption;
    private String uniqueConstraintCatalog;
    private Map<String, ? extends ObMySqlColumn> columnMapping;

    public AbstractObMySqlConstraint(ObMySqlSchema schema) {
        super(schema);
    }

    public AbstractObMySqlConstraint() {}

    /**
     * Narrows the inherited schema to ObMySqlSchema; the cast fails if a schema of another type
     * was stored through the superclass.
     */
    @Override
    public ObMySqlSchema getSchema(){
        return (ObMySqlSchema) super.getSchema();
    }

    public void setSchema(ObMySqlSchema schema) {
        super.setSchema(schema);
    }

    protected void checkConstraintOnGeneratedColumns() throws UnsupportedGrammarException{
        // check constraint columns
        for (KeyColumn keyCol : this.getConstraintColumns()) {
            // Columns that are missing from the mapping or have a blank extra value are skipped
            // rather than rejected.
            ObMySqlColumn column = this.getColumnMapping().get(keyCol.getColumnName());
            if(column == null || StringUtils.isBlank(column.getExtra())) {
                continue;
            }
            // The DEFAULT_GENERATED test comes first, so any value containing it passes even
            // though it also contains GENERATED; for example, "STORED GENERATED" throws.
            String extra = column.getExtra();
            // generated columns are rejected, DEFAULT_GENERATED is allowed
            if(!extra.contains("DEFAULT_GENERATED") && extra.contains("GENERATED")) {
                throw new UnsupportedGrammarException(this.getSchemaObjectName(),
                        "The primary key is unsupported for generated columns");
            }
        }
    }

    @Override
    public String getQuotaCharacter() {
        return "`";
    }

}
