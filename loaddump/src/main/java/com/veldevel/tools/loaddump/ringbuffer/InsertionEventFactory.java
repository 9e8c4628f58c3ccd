/*
 * Supplies the Disruptor ring buffer with empty Insertion objects, creating a new one for each
 * newInstance call so slots can be preallocated.
 */
package com.veldevel.tools.loaddump.ringbuffer;

import com.lmax.disruptor.EventFactory;
import com.veldevel.tools.loaddump.common.model.Insertion;

/**
 * className：InsertionEventFactory
 * description：the event factory of ring buffer
 **/
public class InsertionEventFactory implements EventFactory<Insertion> {

    @Override
    public Insertion newInstance() {
        return new Insertion();
    }

}
