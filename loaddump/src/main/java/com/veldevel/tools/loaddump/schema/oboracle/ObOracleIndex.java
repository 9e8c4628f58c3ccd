/*
 * Writes one CREATE INDEX statement for an Oracle-mode index from the ALL_INDEXES attributes the
 * accessor set. The uniqueness word comes through the inherited unique-rule mapping and the column
 * list from joinIndexColumns. Tablespace, partition and visibility clauses follow only when their
 * values call for them.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractIndex;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An index of an Oracle-mode table with the attributes ALL_INDEXES gives it; the indexes behind
 * primary and unique keys come with their constraints instead.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleIndex extends AbstractIndex {

    /**
     * UNIQUE or NONUNIQUE
     */
    private String uniqueness;
    private String compression;
    private Integer prefixLength;
    private String tablespaceName;
    private String includeColumn;
    private String logging;
    /**
     * YES or NO
     */
    private String partitioned;
    private String temporary;
    private String generated;
    private String secondary;
    private String parameters;
    private String domIdxStatus;
    private String domIdxOpStatus;
    private String funcIdxStatus;
    private String joinIndex;
    private String iotRedundantPkeyElim;
    private String dropped;
    /**
     * VISIBLE or INVISIBLE
     */
    private String visibility;
    private String domIdxManagement;
    /**
     * Null for an index with no partition clause of its own.
     */
    private ObOracleIndexPartition indexPartition;

    public ObOracleIndex(ObOracleSchema schema) {
        super(schema);
    }

    /**
     * e.g. CREATE UNIQUE INDEX "S"."I" ON "S"."T" ("A", "B" DESC) LOCAL;
     */
    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder(128);
        // safetyMapping turns the UNIQUE or NONUNIQUE value into the text after CREATE through the
        // inherited unique-rule mapping.
        sb.append("CREATE").append(safetyMapping(getUniqueRuleMapping(), getUniqueness()));
        sb.append(" INDEX ").append(getSchemaIndexName());
        sb.append(" ON ").append(getSchemaObjectName()).append(joinIndexColumns());
        // A blank or null tablespace writes no TABLESPACE clause.
        if (StringUtils.isNotBlank(getTablespaceName())) {
            sb.append(" TABLESPACE ").append(wrap(getTablespaceName()));
        }
        if (getIndexPartition() != null) {
            sb.append(getIndexPartition().buildGrammar());
        }
        // Only the exact value INVISIBLE adds the keyword; VISIBLE, null or any other value writes
        // nothing, since visible is the default.
        if ("INVISIBLE".equals(getVisibility())) {
            sb.append(" INVISIBLE");
        }
        // The index is one statement with no sub-definitions, named by its simple index name.
        return Lists.newArrayList(
                new CreateObjectDefine(ObjectType.INDEX, getSimpleIndexName(), terminate(sb)));
    }
}
