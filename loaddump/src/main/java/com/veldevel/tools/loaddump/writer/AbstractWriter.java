/*
 * Base writer holding the load context; init, startup and shutdown throw
 * UnsupportedOperationException, so a subclass reached through those calls must override them.
 */
package com.veldevel.tools.loaddump.writer;

import com.veldevel.tools.loaddump.context.LoadContext;

public abstract class AbstractWriter implements IWriter {

    /**
     * Null until setLoadCtx is called; subclasses read it directly.
     */
    protected LoadContext loadCtx;

    @Override
    public void init() {
        throw new UnsupportedOperationException("not implement");
    }

    @Override
    public void startup() {
        throw new UnsupportedOperationException("not implement");
    }

    @Override
    public void shutdown() {
        throw new UnsupportedOperationException("not implement");
    }

    public LoadContext getLoadCtx() {
        return this.loadCtx;
    }

    public void setLoadCtx(LoadContext loadCtx) {
        this.loadCtx = loadCtx;
    }
}
