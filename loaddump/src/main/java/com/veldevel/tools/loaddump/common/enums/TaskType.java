/*
 * Kinds of task; isLoadOperation is true for LOAD, LOAD_RECORD and LOAD_SCHEMA and false for the
 * three dump kinds.
 */
package com.veldevel.tools.loaddump.common.enums;

/**
 * 任务类型
 */
public enum TaskType {

    DUMP,
    LOAD,
    DUMP_RECORD,
    DUMP_SCHEMA,
    LOAD_RECORD,
    LOAD_SCHEMA;

    public boolean isLoadOperation() {
        return this == LOAD || this == LOAD_RECORD || this == LOAD_SCHEMA;
    }
}
