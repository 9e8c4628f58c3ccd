package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Base of tables. The columns, keys, indexes and partition are kept by each mode's table class
 * with its own types.
 */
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
}
