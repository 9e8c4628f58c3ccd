package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

/**
 * Base of a object type; each mode's class keeps what it needs to build the definition.
 */
public abstract class AbstractType extends AbstractOwnership implements IDefiner {

    /**
     * Both constructors only delegate to AbstractOwnership; this one passes the owning schema.
     */
    public AbstractType(AbstractSchema schema) {
        super(schema);
    }

    public AbstractType() {
        super();
    }
}
