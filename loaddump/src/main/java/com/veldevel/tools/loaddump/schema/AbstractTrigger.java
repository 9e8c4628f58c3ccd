package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

/**
 * Base of a trigger; each mode's class keeps what it needs to build the definition.
 */
public abstract class AbstractTrigger extends AbstractOwnership implements IDefiner {

    /**
     * Both constructors only delegate to AbstractOwnership; this one passes the owning schema.
     */
    public AbstractTrigger(AbstractSchema schema) {
        super(schema);
    }

    public AbstractTrigger() {
        super();
    }
}
