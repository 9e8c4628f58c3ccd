package com.veldevel.tools.loaddump.ringbuffer;

/**
 * 数据插入缓冲区
 */
public interface InsertionBuffer<T> {

    /**
     * 返回下一个序列（若此时的环形缓冲区已满，本方法会阻塞）
     *
     * @return
     */
    long next();

    /**
     * 获取指定位置元素
     *
     * @param position
     * @return
     */
    T get(long position);

    /**
     * 将此序列对应的槽位发布到消费者
     *
     * @param position
     */
    void publish(long position);

    /**
     * 退出时，释放本缓冲区资源
     *
     */
    void release();

    /**
     * 返回缓冲区容量
     *
     * @return
     */
    int getBufferSize();

    /**
     * 剩余容量
     *
     * @return
     */
    long remainingCapacity();
}
