/*
 * Lends each thread one StringBuilder created with 4096 chars of room. getObject goes through the
 * overridden ThreadLocal get, which truncates the builder to length zero.
 */
package com.veldevel.tools.loaddump.object.pool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按线程复用 StringBuilder，每次取出时清空。
 *
 */
public class StringBuilderPool extends LargeObjectPool<StringBuilder> {

    private static final Logger log = LoggerFactory.getLogger(StringBuilderPool.class);

    final ThreadLocal<StringBuilder> threadLocal = createThreadLocal();

    @Override
    public StringBuilder getObject(int initCapacity) {
        // A second call on the same thread empties the builder handed out by the first, so read
        // its contents before calling again.
        return threadLocal.get();
    }

    @Override
    protected ThreadLocal<StringBuilder> createThreadLocal() {
        return new ThreadLocal<StringBuilder>() {
            @Override
            protected StringBuilder initialValue() {
                return new StringBuilder(4096);
            }

            @Override
            public StringBuilder get() {
                StringBuilder builder = super.get();
                // setLength(0) keeps the backing array, so room grown by earlier use is reused.
                builder.setLength(0);
                return builder;
            }
        };
    }

}
