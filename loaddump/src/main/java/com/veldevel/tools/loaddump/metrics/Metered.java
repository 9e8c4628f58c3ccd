/*
 * Metric exposing transaction and throughput totals, a string buffer, and their mean and
 * one-minute rates.
 */
package com.veldevel.tools.loaddump.metrics;

public interface Metered extends Metric {

    long getTps();

    String[] getBuffer();

    long getThroughput();

    double getMeanTpsRate();

    double getOneMinuteTpsRate();

    double getMeanThroughputRate();

    double getOneMinuteThroughputRate();

}
