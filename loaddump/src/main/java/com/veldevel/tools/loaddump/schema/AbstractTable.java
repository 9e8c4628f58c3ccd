package com.veldevel.tools.loaddump.schema;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.base.IDefiner;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Base of tables. The columns, keys, indexes and partition are kept by each mode's table class
 * with its own types.
 */
@Slf4j
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractTable extends AbstractOwnership implements IDefiner {

    /**
     * e.g. TABLE; passed to the index query of the table
     */
    private String tableType;

    private String tableComment;

    /**
     * Empty or null when the table is in no tablegroup or the tablegroup was not queried.
     */
    private String tableGroupName;

    public AbstractTable(AbstractSchema schema) {
        super(schema);
    }

    /**
     * A table that cannot be written for the target (e.g. an unsupported column type or partition)
     * gives a failed definition, so the dump goes on with the other objects.
     */
    @Override
    public List<ObjectDefine> buildDefinition() {
        // Only UnsupportedGrammarException is caught here. Any other runtime error still
        // propagates to the caller and is not turned into a failed definition.
        try {
            return buildTableDefinition();
        } catch (UnsupportedGrammarException e) {
            log.warn("Build the definition of table: {} failed. Reason: {}", getSimpleObjectName(), e.getMessage());
            // One failed entry replaces the whole list, so none of this table's index DDL is
            // written either. The name is kept so the failure can be reported.
            return Lists.newArrayList(CreateObjectDefine.failedDefine(ObjectType.TABLE, getSimpleObjectName()));
        }
    }

    /**
     * The mode's DDL of the table and of its indexes.
     */
    protected abstract List<ObjectDefine> buildTableDefinition() throws UnsupportedGrammarException;
}
