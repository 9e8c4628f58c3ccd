/*
 * Cursor over a list of partition names: callers test isEnd, read getCurrentPartiton, then call
 * next; setEnd jumps straight to the end.
 */
package com.veldevel.tools.migrator.core.handler;

import java.util.List;

public class PartitionReadIterator {

    private List<String> partitionArray = null;

    private int index = 0;

    public PartitionReadIterator(List<String> list) {
        this.partitionArray = list;
        this.index = 0;
    }

    public Boolean isEnd() {
        return index == partitionArray.size();
    }

    public void next() {
        this.index++;
    }

    public void setEnd() {
        this.index = partitionArray.size();
    }

    /**
     * Throws once the index reaches the list size.
     */
    public String getCurrentPartiton() {
        return partitionArray.get(index);
    }

    public int getIndex() {
        return index;
    }

}
