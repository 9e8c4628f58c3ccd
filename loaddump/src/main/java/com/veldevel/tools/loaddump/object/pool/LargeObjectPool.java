/*
 * Base for pools that lend per-thread reusable objects through getObject, with the ThreadLocal
 * built by createThreadLocal.
 */
package com.veldevel.tools.loaddump.object.pool;

public abstract class LargeObjectPool<T> {

    public abstract T getObject(int capacity);

    protected abstract ThreadLocal<T> createThreadLocal();

}
