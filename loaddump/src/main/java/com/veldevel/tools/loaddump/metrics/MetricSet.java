package com.veldevel.tools.loaddump.metrics;

import java.util.Map;

/**
 * A set of named metrics.
 */
public interface MetricSet extends Metric {

    /**
     * Keys are metric names; a value may itself be a metric set.
     */
    Map<String, Metric> getMetrics();
}
