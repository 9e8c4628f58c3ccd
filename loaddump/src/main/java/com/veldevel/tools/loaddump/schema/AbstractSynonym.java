package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A synonym (alias) of another object; the object name is the synonym's name.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractSynonym extends AbstractOwnership implements IDefiner {

    /**
     * owner of the object the synonym stands for
     */
    private String tableOwner;

    /**
     * name of the object the synonym stands for
     */
    private String tableName;

    /**
     * The target is given only by tableOwner and tableName, and it may be any object, not only a
     * table.
     */
    public AbstractSynonym(AbstractSchema schema) {
        super(schema);
    }
}
