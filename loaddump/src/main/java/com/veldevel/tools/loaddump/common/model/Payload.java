/*
 * Collects the records of one batch with a running byte total; callers add records and sizes, ask
 * isShouldCommit whether a batch boundary is reached, then reset for the next batch. A payload
 * built with an insertion, and optionally a ring buffer, carries those two references unchanged.
 */
package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.ringbuffer.InsertionBuffer;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * 一批记录及其累计字节数
 */
public class Payload {
    private long byteSize = 0L;
    @NonNull
    private List<Record> recordList = new ArrayList<>();
    /**
     * The batch a throttle is asked about, and the ring buffer it is bound for; both are null for a
     * payload that is still being filled.
     */
    private Insertion insertion;
    private InsertionBuffer<Insertion> ringBuffer;

    public Payload() {}

    public Payload(Insertion insertion) {
        this.insertion = insertion;
    }

    public Payload(Insertion insertion, InsertionBuffer<Insertion> ringBuffer) {
        this.insertion = insertion;
        this.ringBuffer = ringBuffer;
    }

    public Payload addByteSize(long byteSize) {
        this.byteSize += byteSize;
        return this;
    }

    public Payload addRecord(Record record) {
        recordList.add(record);
        return this;
    }

    public int getRecordCount() {
        return recordList.size();
    }

    /**
     * True when the count is a positive multiple of batchSize: with 500, counts 500 and 1000
     * commit, 0 and 499 do not; batchSize 0 throws ArithmeticException.
     */
    public boolean isShouldCommit(int batchSize) {
        int recordCount = getRecordCount();
        return recordCount > 0 && recordCount % batchSize == 0;
    }

    /**
     * Replaces the list instead of clearing it, so a list already taken through getRecordList
     * keeps its records.
     */
    public void reset() {
        this.recordList = new ArrayList<>();
        this.byteSize = 0L;
    }

    // Getter
    public long getByteSize() {
        return byteSize;
    }

    @NonNull
    public List<Record> getRecordList() {
        return recordList;
    }

    public Insertion getInsertion() {
        return insertion;
    }

    public InsertionBuffer<Insertion> getRingBuffer() {
        return ringBuffer;
    }
}
