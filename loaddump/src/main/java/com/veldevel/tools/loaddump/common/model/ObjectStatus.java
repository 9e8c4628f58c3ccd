package com.veldevel.tools.loaddump.common.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The outcome for one object of a task, a row of the summary. Kryo-serialised with the task
 * detail: the no-arg constructor and the field types are registered in SerializeUtils.
 */
public class ObjectStatus {

    private String type;
    private String schema;
    private String name;
    /**
     * Rows read (load) or written (dump).
     */
    private AtomicLong total;
    /**
     * Rows loaded or dumped.
     */
    private AtomicLong count;
    private Status status;

    public ObjectStatus() {}

    /**
     * A dumped object; the argument order is type, schema, name.
     */
    public ObjectStatus(String type, String schema, String name, long count) {
        this(type, schema, name, count, Status.SUCCESS);
    }

    public ObjectStatus(String type, String schema, String name, long count, Status status) {
        this.type = type;
        this.schema = schema;
        this.name = name;
        // Both counters start at the same value, so a dumped object reports total equal to count.
        this.total = new AtomicLong(count);
        this.count = new AtomicLong(count);
        this.status = status;
    }

    /**
     * A loaded object; the argument order is name, type. The counters are the sub-file's own, so
     * they keep counting.
     */
    public ObjectStatus(String name, String type, AtomicLong parsed, AtomicLong loaded, TaskState state) {
        // The schema is left null for a loaded object.
        this.name = name;
        this.type = type;
        this.total = parsed;
        this.count = loaded;
        // Any state other than FAILURE, null included, reports SUCCESS.
        this.status = state == TaskState.FAILURE ? Status.FAILURE : Status.SUCCESS;
    }

    public String getType() {
        return type;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /**
     * After the no-arg constructor alone the counters are null, and both getters throw
     * NullPointerException.
     */
    public long getTotal() {
        return total.get();
    }

    public long getCount() {
        return count.get();
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {
        SUCCESS,
        FAILURE
    }
}
