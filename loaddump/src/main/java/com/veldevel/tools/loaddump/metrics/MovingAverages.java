package com.veldevel.tools.loaddump.metrics;

/**
 * An abstraction for how moving averages are calculated.
 */
public interface MovingAverages {

    /**
     * Updates the moving averages as needed.
     */
    void tickIfNecessary();

    /**
     * Update the moving averages with the specified number.
     *
     * @param n the number of events
     */
    void updateTps(long n);

    /**
     * Counterpart of updateTps for bytes; it feeds getThroughputM1Rate.
     */
    void updateThroughput(long n);

    /**
     * Returns the one-minute moving average rate of events per second.
     *
     * @return the one-minute moving average rate of events per second
     */
    double getTpsM1Rate();

    /**
     * One-minute moving average of bytes per second, fed by updateThroughput.
     */
    double getThroughputM1Rate();

}
