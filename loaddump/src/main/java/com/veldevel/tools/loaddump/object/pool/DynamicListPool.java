/*
 * Hands each thread one reusable ArrayList of strings. The list is emptied on every ThreadLocal
 * get and then filled with capacity nulls, so callers can set elements by index.
 */
package com.veldevel.tools.loaddump.object.pool;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicListPool extends LargeObjectPool<List<String>> {

    private static final Logger log = LoggerFactory.getLogger(DynamicListPool.class);
    final ThreadLocal<List<String>> threadLocal = createThreadLocal();


    @Override
    public List<String> getObject(int capacity) {
        Preconditions.checkArgument(capacity > 0, "Invalid array length");
        // The same list comes back on this thread's next call and is cleared then, so a caller
        // must be done with it first. For capacity 3 the result is [null, null, null]; a capacity
        // of 0 or less throws IllegalArgumentException.
        List<String> list = this.threadLocal.get();
        for (int i = 0; i < capacity; i++) {
            list.add(null);
        }
        return list;
    }

    @Override
    protected ThreadLocal<List<String>> createThreadLocal() {
        return new ThreadLocal<List<String>>() {
            @Override
            protected List<String> initialValue() {
                return new ArrayList<>();
            }

            @Override
            public List<String> get() {
                List<String> list = super.get();
                list.clear();
                return list;
            }
        };
    }
}
