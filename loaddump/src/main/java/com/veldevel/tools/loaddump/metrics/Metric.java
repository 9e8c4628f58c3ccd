package com.veldevel.tools.loaddump.metrics;

/**
 * Marker interface.
 */
public interface Metric {

}
