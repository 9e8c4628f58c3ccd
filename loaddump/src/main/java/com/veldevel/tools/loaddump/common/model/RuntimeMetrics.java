package com.veldevel.tools.loaddump.common.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The metrics of a run, written as a JSON line to the progress log.
 */
@Getter
@Setter
public class RuntimeMetrics {

    /**
     * RUNNING, SUCCESS or FAILURE.
     */
    private String status;
    /**
     * Percent.
     */
    private double progress;
    /**
     * A JSON text, e.g. the end timestamp.
     */
    private String result;
    /**
     * Bytes per second.
     */
    private long throughput;
    private double meanThroughputRate;
    /**
     * Lombok generates accessors for every field, so renaming a field also renames its getter and
     * setter.
     */
    private long count;
    private long total;
}
