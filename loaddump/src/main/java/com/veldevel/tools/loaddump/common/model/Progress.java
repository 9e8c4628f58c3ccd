/*
 * Unchanging snapshot of finished and running task counts with the overall percent progress,
 * printed as one log line.
 */
package com.veldevel.tools.loaddump.common.model;

/**
 * How many tasks are finished and running, and the overall progress in percent.
 */
public class Progress {

    private final int finished;
    private final int running;
    private final double progress;

    public Progress(int finished, int running, double progress) {
        this.finished = finished;
        this.running = running;
        this.progress = progress;
    }

    public int getFinished() {
        return finished;
    }

    public int getRunning() {
        return running;
    }

    public double getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        // Progress prints with two decimals and a literal percent sign: 3 finished, 2 running and
        // 42.5 give "Progress: 42.50%".
        return String.format("----------\tFinished Tasks: %d\tRunning Tasks: %d\tProgress: %.2f%%\t----------",
                finished, running, progress);
    }
}
