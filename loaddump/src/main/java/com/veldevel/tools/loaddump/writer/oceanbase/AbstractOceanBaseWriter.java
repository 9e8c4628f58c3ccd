/*
 * Base for writers that consume Insertion events from ring buffers grouped by leader server, with
 * subclasses supplying onEvent. The constructor stores the load parameters, while the meter and
 * buffer group arrive through setters, so setBufferGroup must run before getConsumedSlots is
 * called.
 */
package com.veldevel.tools.loaddump.writer.oceanbase;

import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WorkHandler;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.ringbuffer.RingBufferGroup;
import com.veldevel.tools.loaddump.writer.AbstractWriter;

/**
 * @description OceanBase写入器, 从多个内存队列中消费数据 , 所有子类必须实现 WorkHandler的onEvent()接口 ,
 *              消费内存队列中的数据
 */
public abstract class AbstractOceanBaseWriter extends AbstractWriter implements WorkHandler<Insertion> {

    /**
     * 流量统计器
     */
    protected Meter meter;

    /**
     * Holds one ring buffer per leader server and stays null until setBufferGroup is called.
     */
    protected RingBufferGroup bufferGroup;

    protected LoadParameter parameter;

    public AbstractOceanBaseWriter(LoadParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * 子类继承实现
     * 
     * @param event 内存队列中的数据
     */
    @Override
    public abstract void onEvent(Insertion event) throws Exception;

    /**
     * 获得某个leader server对应内存队列中已占用的槽位数
     * 
     * @param leaderServer leader server
     * @return 已占用的槽位数
     */
    protected long getConsumedSlots(String leaderServer) {
        RingBuffer<Insertion> buffer = bufferGroup.getBuffer(leaderServer);
        // Occupied slots are the buffer size minus the free capacity; for example, size 1024 with
        // 1000 free gives 24.
        return buffer.getBufferSize() - buffer.remainingCapacity();
    }

    /**
     * 子类可选实现
     */
    @Override
    public void shutdown() {}

    public void setMeter(Meter meter) {
        this.meter = meter;
    }

    public void setBufferGroup(RingBufferGroup bufferGroup) {
        this.bufferGroup = bufferGroup;
    }
}
