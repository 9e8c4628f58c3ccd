package com.veldevel.tools.loaddump.metrics;

/**
 * Source of time for the meters; ticks are nanoseconds.
 */
public abstract class Clock {

    /**
     * One shared stateless instance, returned by every defaultClock() call.
     */
    private static final Clock DEFAULT = new Clock() {
        @Override
        public long getTick() {
            return System.nanoTime();
        }
    };

    /**
     * @return the current time tick in nanoseconds
     */
    public abstract long getTick();

    /**
     * @return the clock that reads {@link System#nanoTime()}
     */
    public static Clock defaultClock() {
        return DEFAULT;
    }
}
