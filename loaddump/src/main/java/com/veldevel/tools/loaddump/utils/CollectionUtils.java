/*
 * Adds to the inherited commons-collections helpers a bulk append that skips null elements of the
 * source.
 */
package com.veldevel.tools.loaddump.utils;

import java.util.Collection;

/**
 * 集合操作工具类
 */
public final class CollectionUtils extends org.apache.commons.collections.CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * 将给定的集合追加到另一个集合，追加时过滤掉集合中的 null 元素
     * 
     * @param collection
     * @param sub
     */
    public static <T> void addAllIgnoreNull(Collection<T> collection, Collection<T> sub) {
        // A null or empty source returns at once, so the target is not touched in that case.
        if (CollectionUtils.isEmpty(sub)) {
            return;
        }

        for (T t : sub) {
            if (t != null) {
                collection.add(t);
            }
        }
    }

}
