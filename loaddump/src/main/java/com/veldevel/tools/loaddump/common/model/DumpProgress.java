/*
 * Extends Progress with file-merge task counts and formats a one-line progress banner. The merge
 * columns appear only when the total merge count is positive.
 */
package com.veldevel.tools.loaddump.common.model;

public class DumpProgress extends Progress {

    private final int totalMergeTaskCount;
    private final int finishedMergeTaskCount;

    public DumpProgress(int finished, int running, double progress,
            int totalMergeTaskCount, int finishedMergeTaskCount) {
        super(finished, running, progress);
        this.totalMergeTaskCount = totalMergeTaskCount;
        this.finishedMergeTaskCount = finishedMergeTaskCount;
    }

    @Override
    public String toString() {
        String output;
        // A zero or negative total means there are no merge tasks, so the shorter banner without
        // merge columns is printed.
        if (totalMergeTaskCount > 0) {
            // The running merge count is derived rather than stored: a total of 10 with 4 finished
            // prints 6 running. %.2f%% prints the progress with two decimals and a literal percent
            // sign, so 37.5 shows as 37.50%.
            output = String.format(
                    "----------\tFinished Tasks: %d\tRunning Tasks: %d\tProgress: %.2f%%"
                            + "\tFinished File Merge Tasks: %d\tRunning File Merge Tasks: %d\t----------",
                    getFinished(), getRunning(), getProgress(),
                    finishedMergeTaskCount,
                    totalMergeTaskCount - finishedMergeTaskCount);
        } else {
            output = String.format(
                    "----------\tFinished Tasks: %d\tRunning Tasks: %d\tProgress: %.2f%%\t----------",
                    getFinished(), getRunning(), getProgress());
        }
        return output;
    }

    public int getTotalMergeTaskCount() {
        return totalMergeTaskCount;
    }

    public int getFinishedMergeTaskCount() {
        return finishedMergeTaskCount;
    }

}
