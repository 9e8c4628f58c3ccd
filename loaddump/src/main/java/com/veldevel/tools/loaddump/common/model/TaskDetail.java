package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.common.enums.TaskType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

/**
 * What one task did: its object, state, counts and error, and per-object outcomes. Kryo-serialised
 * in the load checkpoint with its sub-file, so it keeps a no-arg constructor and only field types
 * registered in SerializeUtils.
 */
@Getter
@Setter
public class TaskDetail {

    private String schema;
    private String object;
    /**
     * The object type's name, e.g. "TABLE".
     */
    private String type;
    private TaskType taskType;
    /**
     * A new task is INITIAL, so it counts as neither success nor failure until a state is set.
     */
    private TaskState state = TaskState.INITIAL;
    private String error;
    private String mergeError;
    /**
     * Rows loaded or dumped.
     */
    private long count;
    /**
     * Rows read (load).
     */
    private long total;
    /**
     * Starts null, unlike the status list.
     */
    private AtomicInteger errorCounts;
    /**
     * Final, so Lombok makes no setter; entries are added through the list the getter returns.
     */
    private final List<ObjectStatus> objectStatusList = new ArrayList<>();

    public boolean isSuccess() {
        return state == TaskState.SUCCESS;
    }

    public boolean isFailure() {
        return state == TaskState.FAILURE;
    }

    /**
     * INITIAL and RUNNING both count as unfinished.
     */
    public boolean isFinished() {
        return isSuccess() || isFailure();
    }
}
