package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

/**
 * Base of a tablespace; each mode's class keeps what it needs to build the definition.
 */
public abstract class AbstractTablespace extends AbstractOwnership implements IDefiner {

    /**
     * Both constructors only delegate to AbstractOwnership; this one passes on the owning schema.
     */
    public AbstractTablespace(AbstractSchema schema) {
        super(schema);
    }

    public AbstractTablespace() {
        super();
    }
}
