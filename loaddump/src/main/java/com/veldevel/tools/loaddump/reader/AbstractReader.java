/*
 * Gives readers a Runnable base whose lifecycle methods only throw, leaving run() to subclasses.
 */
package com.veldevel.tools.loaddump.reader;

public abstract class AbstractReader implements IReader, Runnable {

    /**
     * Throws on every call, so each concrete reader must override init, startup and shutdown.
     */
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
}
