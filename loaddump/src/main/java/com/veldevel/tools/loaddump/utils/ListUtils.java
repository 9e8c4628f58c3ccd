/*
 * Splits a collection into consecutive sub-collections made by a caller-supplied factory, giving
 * the first groups one extra element each when the count does not divide evenly.
 */
package com.veldevel.tools.loaddump.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;

public class ListUtils {

    /**
     * 将集合按照指定个数分成多个集合<br>
     * 如果集合元素个数n不大于个数m，则返回1个集合，其内容与指定的集合一致<br>
     * 如果m等于1，则返回的集合个数亦为1，并且集合的内容与指定的集合一致<br>
     */
    public static <T, V extends Collection<T>> List<V> groupByCount(
            @NonNull V collections, int groupCount, @NonNull Function<Integer, V> collectionSupplier) {
        // A zero or negative group count throws IllegalArgumentException.
        Validate.isTrue(groupCount > 0, "Group count can not be negative");
        int itemsPerCollection; // 每个分组的基本最小元素个数
        int remainingItems; // 总共有多少个元素不足均分，平均分配给前几个子集合
        int currentIndex = 0;
        List<V> returnList = new ArrayList<>(groupCount);
        if (collections.isEmpty()) {
            // The supplier is never called for an empty input.
            return returnList; // 空集合的分组，依旧为空集合
        }
        // For example, 3 elements and 5 groups give one group holding all 3.
        if (collections.size() <= groupCount) { // 集合元素个数不大于预设组个数，全部放入一个分组
            V subCollection = collectionSupplier.apply(collections.size());
            subCollection.addAll(collections);
            returnList.add(subCollection);
            return returnList;
        }

        // For example, 10 elements and 3 groups give 3 per group and a remainder of 1, so the
        // groups hold 4, 3 and 3.
        itemsPerCollection = collections.size() / groupCount;
        remainingItems = collections.size() % groupCount;

        // Copied to a list for index access; groups follow the source's iteration order.
        List<T> listCollections = new ArrayList<>(collections);
        for (int i = 0; i < groupCount; i++) {
            int itemsForThisSubCollection = itemsPerCollection + (
                    i < remainingItems ? 1 : 0); // 分配到此组的元素个数
            if (itemsForThisSubCollection == 0) {
                break; // 正常情况不应该出现为0
            }

            int startIndex = currentIndex;
            int endIndex = currentIndex + itemsForThisSubCollection - 1;
            // The supplier receives the exact size of the group it creates.
            V subCollection = collectionSupplier.apply(endIndex - startIndex + 1);
            for (int j = startIndex; j <= endIndex; j++) {
                subCollection.add(listCollections.get(j));
            }
            returnList.add(subCollection);

            currentIndex += itemsForThisSubCollection;
        }
        return returnList;
    }
}
