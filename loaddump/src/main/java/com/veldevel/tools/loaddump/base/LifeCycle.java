package com.veldevel.tools.loaddump.base;

/**
 * 生命周期接口
 */
public interface LifeCycle {

    /**
     * 初始化生命周期
     */
    void init();

    /**
     * 启动生命周期，<p>一般在 {@link LifeCycle#init()}</p>被调用后调用
     */

    void startup();

    /**
     * 关闭生命周期
     */
    void shutdown();

}
