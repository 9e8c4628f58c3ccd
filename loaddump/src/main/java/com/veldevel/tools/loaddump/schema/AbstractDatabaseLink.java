package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

/**
 * Base of a database link; each mode's class keeps what it needs to build the definition.
 */
public abstract class AbstractDatabaseLink extends AbstractOwnership implements IDefiner {

    /**
     * Both constructors only delegate. Each mode's subclass adds the fields it needs.
     */
    public AbstractDatabaseLink(AbstractSchema schema) {
        super(schema);
    }

    public AbstractDatabaseLink() {
        super();
    }
}
