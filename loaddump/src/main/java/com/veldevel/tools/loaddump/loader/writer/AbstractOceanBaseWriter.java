/*
 * Base for writers that consume Insertion batches as Disruptor work handlers. Only the parameter
 * is set by the constructor. The load context, meter and ring buffer group must be injected
 * through the setters before onEvent runs, because subclasses and getConsumedSlots dereference
 * them.
 */
package com.veldevel.tools.loaddump.loader.writer;

import com.lmax.disruptor.WorkHandler;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.loader.LoadContext;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.ringbuffer.InsertionBuffer;
import com.veldevel.tools.loaddump.ringbuffer.RingBufferGroup;

public abstract class AbstractOceanBaseWriter implements IWriter, WorkHandler<Insertion> {

    protected LoadContext loadCtx;
    protected Meter meter;
    protected RingBufferGroup bufferGroup;
    protected LoadParameter parameter;

    public AbstractOceanBaseWriter(LoadParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * No-op by default; subclasses may override it.
     */
    public void shutdown() {
        // default empty operation
    }

    abstract public void onEvent(Insertion insertion) throws Exception;

    /**
     * Slots in use equal capacity minus remaining capacity. For example, a buffer of 1024 with
     * 1000 free gives 24.
     */
    protected long getConsumedSlots(String leaderServer) {
        InsertionBuffer<Insertion> buffer = bufferGroup.getBuffer(leaderServer);
        return buffer.getBufferSize() - buffer.remainingCapacity();
    }

    public LoadContext getLoadCtx() {
        return loadCtx;
    }

    public void setLoadCtx(LoadContext loadCtx) {
        this.loadCtx = loadCtx;
    }

    public void setMeter(Meter meter) {
        this.meter = meter;
    }

    public void setBufferGroup(RingBufferGroup bufferGroup) {
        this.bufferGroup = bufferGroup;
    }
}
