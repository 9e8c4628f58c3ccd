/*
 * Hands out numbers from an in-memory counter that starts at initial and steps by increment (1 by
 * default). getValue and getCurrentValue both return the current value and advance it in one
 * atomic step, so concurrent callers each get a different number. E.g. initial 100 with increment
 * 5 yields 100, 105, 110. No bound is checked: past Long.MAX_VALUE the counter wraps negative.
 */
package com.veldevel.tools.loaddump.control.generation.sequence;

import com.veldevel.tools.loaddump.control.generation.AbstractGeneratedDefine;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Sequence store in memory
 */
public class MemorySequence extends AbstractGeneratedDefine {
    private final long initial;
    private final long increment;
    private final AtomicLong counter;

    public MemorySequence(long initial) {
        this(initial, 1);
    }

    public MemorySequence(long initial, long increment) {
        this.initial = initial;
        this.increment = increment;
        this.counter = new AtomicLong(this.initial);
    }

    /**
     * getCurValueAndIncrease.
     *
     * @return the current value before it is increased
     */
    public long getCurrentValue() {
        return counter.getAndAdd(increment);
    }

    @Override
    public String getValue() {
        return String.valueOf(getCurrentValue());
    }

    @Override
    public int getType() {
        // sequence type: 1 memory sequence
        return 1;
    }

    public long getInitial() {
        return initial;
    }

    public long getIncrement() {
        return increment;
    }
}
