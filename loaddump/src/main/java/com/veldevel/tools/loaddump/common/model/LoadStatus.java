/*
 * Tracks the target database's memstore usage ratio and merge state and turns them into a load
 * mode that says how fast inserts may proceed. The state fields are volatile, so a thread updating
 * them through the setters is seen by another thread calling getLoadMode. The thresholds come from
 * defaults or a constructor that caps them.
 */
package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.common.constants.Constants;

import java.text.NumberFormat;

/**
 * 目标库的状态
 *
 */
public class LoadStatus {

    /**
     * INIT means no usage has been recorded yet. FAST, SLOW and PAUSE rise with memory pressure.
     */
    public enum LoadMode {
        INIT,
        FAST,
        SLOW,
        PAUSE;

        public boolean isInit() {
            return INIT.equals(this);
        }
    }

    /**
     * merging=true, merge阶段
     */
    public volatile boolean merging;

    /**
     * memstore 利用率
     */
    public volatile double memUsedRatio;

    /**
     * leader server
     */
    private String leaderServer = "0.0.0.0";

    /**
     * threshold
     */
    private volatile double slowInsertThreshold = Constants.DEFAULT_SLOW_THRESHOLD;
    private volatile double pauseInsertThreshold = Constants.DEFAULT_PAUSE_THRESHOLD;

    /**
     * Leaves both thresholds at their defaults.
     */
    public LoadStatus(boolean merging, double memUsedRatio) {
        this.merging = merging;
        this.memUsedRatio = memUsedRatio;
    }

    public LoadStatus(double slowInsertThreshold, double pauseInsertThreshold) {
        this(false, slowInsertThreshold, pauseInsertThreshold);
    }

    /**
     * Caps the thresholds, e.g. a slow threshold of 0.9 becomes 0.75 and a pause threshold of 0.95
     * becomes 0.85. The setters apply no cap.
     */
    public LoadStatus(boolean merging, double slowInsertThreshold, double pauseInsertThreshold) {
        this.merging = merging;
        this.memUsedRatio = 0;
        this.slowInsertThreshold = Math.min(slowInsertThreshold, 0.75);
        this.pauseInsertThreshold = Math.min(pauseInsertThreshold, 0.85);
    }

    public String getMemUsedPercent() {
        // Uses the default locale's percent format, e.g. 0.8 becomes "80%".
        return NumberFormat.getPercentInstance().format(getMemUsedRatio());
    }

    public LoadMode getLoadMode() {
        double memUsedRatio = getMemUsedRatio();
        // Only a ratio exactly equal to 0.0 is INIT. Double.equals treats -0.0 as different, so
        // -0.0 falls through to the threshold checks.
        if (Double.valueOf(0).equals(memUsedRatio)) {
            return LoadMode.INIT;
        }
        LoadMode loadMode = LoadMode.FAST;
        // Pause is checked first, so it wins even while merging. With thresholds 0.75/0.85, a
        // ratio of 0.9 gives PAUSE, 0.8 gives SLOW, and 0.5 gives FAST unless merging, which
        // forces SLOW.
        if (memUsedRatio >= getPauseInsertThreshold()) {
            loadMode = LoadMode.PAUSE;
        } else if (isMerging() || memUsedRatio >= getSlowInsertThreshold()) {
            loadMode = LoadMode.SLOW;
        }
        return loadMode;
    }

    @Override
    public String toString() {
        // Each volatile field is read separately, and getLoadMode rereads them, so the printed
        // values can come from different updates.
        return "Leader Server: " + leaderServer +
                ", Merging: " + merging +
                ", Mem Used Ratio: " + memUsedRatio +
                ", Slow Threshold: " + slowInsertThreshold +
                ", Pause Threshold: " + pauseInsertThreshold +
                ", Load Mode: " + getLoadMode();
    }

    public void setMerging(boolean merging) {
        this.merging = merging;
    }

    public void setMemUsedRatio(double memUsedRatio) {
        this.memUsedRatio = memUsedRatio;
    }

    public void setLeaderServer(String leaderServer) {
        this.leaderServer = leaderServer;
    }

    /**
     * Stored as given, so it can exceed the 0.75 cap the constructor applies, and likewise the
     * pause threshold can exceed 0.85.
     */
    public void setSlowInsertThreshold(double slowInsertThreshold) {
        this.slowInsertThreshold = slowInsertThreshold;
    }

    public void setPauseInsertThreshold(double pauseInsertThreshold) {
        this.pauseInsertThreshold = pauseInsertThreshold;
    }

    public boolean isMerging() {
        return merging;
    }

    public double getMemUsedRatio() {
        return memUsedRatio;
    }

    public String getLeaderServer() {
        return leaderServer;
    }

    public double getSlowInsertThreshold() {
        return slowInsertThreshold;
    }

    public double getPauseInsertThreshold() {
        return pauseInsertThreshold;
    }

}
