package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

/**
 * Base of a function; each mode's class keeps what it needs to build the definition.
 */
public abstract class AbstractFunction extends AbstractOwnership implements IDefiner {

    /**
     * Both constructors only delegate. Each mode's subclass adds the fields it needs.
     */
    public AbstractFunction(AbstractSchema schema) {
        super(schema);
    }

    public AbstractFunction() {
        super();
    }
}
