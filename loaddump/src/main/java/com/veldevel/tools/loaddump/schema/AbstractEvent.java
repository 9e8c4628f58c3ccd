/*
 * Abstract schema-owned definer; each subclass is constructed with its owning schema and supplies
 * its own definitions.
 */
package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

/**
 * Event like as mysql scheduler
 */
public abstract class AbstractEvent extends AbstractOwnership implements IDefiner {

    public AbstractEvent(AbstractSchema schema) {
        super(schema);
    }
}
