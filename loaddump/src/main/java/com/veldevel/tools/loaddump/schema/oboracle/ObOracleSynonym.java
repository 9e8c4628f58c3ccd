package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractSynonym;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
public class ObOracleSynonym extends AbstractSynonym {

    /**
     * suffix that may be appended to a synonym name to keep it distinct from a public synonym;
     * it is stripped when the definition and the simple object name are built
     */
    protected static final String DISTINCT_SUFFIX = "__used_for_distinct_public";

    /**
     * the owner of the synonym
     */
    private String owner;
    /**
     * the db link name of the synonym
     */
    private String dbLink;

    public ObOracleSynonym(ObOracleSchema dbSchema) {
        super(dbSchema);
    }

    /**
     * get the schema the synonym belongs to
     */
    @Override
    public ObOracleSchema getSchema() {
        return (ObOracleSchema) super.getSchema();
    }

    /**
     * set the schema the synonym belongs to
     * 
     * @param dbSchema dbSchema
     */
    public void setSchema(ObOracleSchema dbSchema) {
        super.setSchema(dbSchema);
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder();
        // CREATE OR REPLACE [PUBLIC] SYNONYM [owner.]name FOR [table_owner.]table[@dblink]
        sb.append("CREATE OR REPLACE");
        // an owner of PUBLIC or __public means the synonym is a public synonym
        boolean isPublicSynonym = "PUBLIC".equalsIgnoreCase(this.getOwner()) 
                || "__public".equalsIgnoreCase(this.getOwner());
        if (isPublicSynonym) {
            sb.append(" PUBLIC");
        }
        sb.append(" SYNONYM ");
        boolean isWithSchema = super.getGlobal().withSchema();
        String objectName = this.getObjectName();
        // The distinct suffix is stripped before the name is written, so a synonym kept distinct
        // from a public one is recreated under its plain name.
        if (objectName.endsWith(DISTINCT_SUFFIX)) {
            objectName = objectName.substring(0, objectName.length() - DISTINCT_SUFFIX.length());
        }
        boolean isTheSameName = StringUtils.equals(objectName, this.getTableName());
        //prevent public synonym using the schema name prefix
        if (!isPublicSynonym && (isWithSchema || isTheSameName)) {
            sb.append(this.wrap(this.getOwner())).append(".");
        }
        sb.append(this.wrap(objectName)).append(" FOR ");
        // The target owner follows the same rule but also needs a non-blank table owner; a public
        // synonym can still get a qualified target.
        if (StringUtils.isNotBlank(this.getTableOwner()) && (isWithSchema || isTheSameName)) {
            sb.append(this.wrap(this.getTableOwner())).append(".");
        }
        sb.append(this.wrap(this.getTableName()));
        // A non-blank db link is appended as @link after the target table name.
        if (StringUtils.isNotBlank(this.getDbLink())) {
            sb.append("@").append(this.wrap(this.getDbLink()));
        }
        // Public synonyms return the PUBLIC_SYNONYM type and the rest return SYNONYM, with the
        // same name and statement text either way.
        if (isPublicSynonym) {
            return Lists.newArrayList(new CreateObjectDefine(ObjectType.PUBLIC_SYNONYM,
                    this.getSimpleObjectName(), this.terminate(sb)));
        }
        return Lists.newArrayList(new CreateObjectDefine(ObjectType.SYNONYM,
                this.getSimpleObjectName(), this.terminate(sb)));
    }

    /**
     * obtain a simple object name composed of schema name (when schema prefix is enabled) and object name
     */
    @Override
    public String getSimpleObjectName() {
        StringBuilder sb = new StringBuilder();
        //add schema prefix when schema is enabled
        if (this.getGlobal().withSchema()) {
            sb.append(this.getSchemaName()).append(".");
        }
        // Strips the distinct suffix in the same way as buildDefinition so both report the same
        // name.
        String objectName = this.getObjectName();
        if (objectName.endsWith(DISTINCT_SUFFIX)) {
            objectName = objectName.substring(0, objectName.length() - DISTINCT_SUFFIX.length());
        }
        return sb.append(objectName).toString();
    }
}
