/*
 * Enumerates four states, declared as initial, prepare, running, then terminate, so ordinal()
 * follows that order.
 */
package com.veldevel.tools.loaddump.common.enums;

public enum State {

    /**
     * 初始状态
     */
    INITIAL,

    /**
     * 准备状态
     */
    PREPARE,

    /**
     * 运行状态
     */
    RUNNING,

    /**
     * 终态
     */
    TERMINATE

}
