package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

/**
 * Base of a package body; each mode's class keeps what it needs to build the definition.
 */
public abstract class AbstractPackageBody extends AbstractOwnership implements IDefiner {

    /**
     * Both constructors only delegate to AbstractOwnership; this one passes on the owning schema.
     */
    public AbstractPackageBody(AbstractSchema schema) {
        super(schema);
    }

    public AbstractPackageBody() {
        super();
    }
}
