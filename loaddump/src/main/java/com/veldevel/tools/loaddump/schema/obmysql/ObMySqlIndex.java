/*
 * Renders one OceanBase MySQL-mode index as a single CREATE INDEX statement. buildDefinition maps
 * the index type to an optional UNIQUE or FULLTEXT keyword and a GLOBAL or LOCAL locality. It then
 * appends, in this order, the index name, table and columns, locality, comment, partition clause
 * and an invisible marker.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractIndex;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Implementation class for the index definition interface of OceanBase MySQL mode
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlIndex extends AbstractIndex {

    private int nonunique;
    private String collation;
    private long cardinality;
    private ObMySqlIndexPartition indexPartition;
    private String subPart;
    private String packed;
    private String nullable;
    private String comment;
    private String indexComment;
    private String visible;
    /**
     * buildDefinition writes this field for the GLOBAL and LOCAL types, so the value stays on the
     * object after the call; other types keep any earlier value, which is still appended.
     */
    private String locality;

    public ObMySqlIndex(ObMySqlSchema schema) {
        super(schema);
    }

    @Override
    public ObMySqlSchema getSchema() {
        return (ObMySqlSchema) super.getSchema();
    }

    /**
     * Accepts only ObMySqlSchema, which matches the cast in getSchema.
     */
    public void setSchema(ObMySqlSchema schema) {
        super.setSchema(schema);
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder();
        sb.append("create");
        String indexType = getIndexType();
        // Any index type not matched below, including null, adds no keyword and leaves locality
        // unchanged.
        if ("UNIQUE".equals(indexType)) {
            sb.append(" ").append("UNIQUE");
        } else if ("GLOBAL".equals(indexType)) {
            this.setLocality("GLOBAL");
        } else if ("LOCAL".equals(indexType)) {
            this.setLocality("LOCAL");
        } else if ("GLOBAL UNIQUE".equals(indexType)) {
            this.setLocality("GLOBAL");
            sb.append(" ").append("UNIQUE");
        } else if ("LOCAL UNIQUE".equals(indexType)) {
            // For example, type LOCAL UNIQUE produces create UNIQUE index <name> on
            // <table><columns> LOCAL.
            this.setLocality("LOCAL");
            sb.append(" ").append("UNIQUE");
        } else if ("FULLTEXT".equals(indexType)) {
            sb.append(" ").append("FULLTEXT");
        }
        sb.append(" index ").append(getWrappedIndexName());
        sb.append(" on ").append(getSchemaObjectName()).append(joinIndexColumns());
        // Locality must be non-blank to be written, while the comment below only has to be
        // non-empty, so a whitespace-only comment is still emitted.
        if (StringUtils.isNotBlank(getLocality())) {
            sb.append(" ").append(getLocality());
        }
        if (StringUtils.isNotEmpty(getIndexComment())) {
            sb.append(" ").append("comment '").append(getIndexComment().replace("'", "''")).append("'");
        }
        ObMySqlIndexPartition indexPartition = getIndexPartition();
        if (indexPartition != null) {
            // The partition grammar is appended directly after the preceding text, with no
            // separator added here.
            sb.append(indexPartition.buildGrammar());
        }
        // Only the exact value NO marks the index invisible; null or any other value adds nothing.
        if ("NO".equals(this.getVisible())) {
            sb.append(" invisible");
        }
        return Lists.newArrayList(
                new CreateObjectDefine(ObjectType.INDEX, getSimpleIndexName(), terminate(sb)));
    }

    @Override
    public String getQuotaCharacter() {
        return "`";
    }

}
