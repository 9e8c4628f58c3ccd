/*
 * Schema-owned object declaring IDefiner, adding only a constructor to AbstractOwnership.
 */
package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

public abstract class AbstractJob extends AbstractOwnership implements IDefiner {

    public AbstractJob(AbstractSchema schema) {
        super(schema);
    }
}
