/*
 * States a task moves through; TaskDetail treats SUCCESS and FAILURE as finished.
 */
package com.veldevel.tools.loaddump.common.model;

/**
 * 任务状态
 */
public enum TaskState {

    INITIAL,
    RUNNING,
    SUCCESS,
    FAILURE
}
