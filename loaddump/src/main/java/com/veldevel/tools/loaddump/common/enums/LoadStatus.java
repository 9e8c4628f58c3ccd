/*
 * Holds a partition leader's merge flag and memory used ratio and turns them into a load mode:
 * fast, slow, paused, or not yet reported. The fields are volatile so one thread can update the
 * ratio and merge flag while another reads them. getLoadMode, getMemUsedPercent and toString
 * recompute their output from the current fields on every call.
 */
package com.veldevel.tools.loaddump.common.enums;

import java.text.NumberFormat;

// 分区 Leader 的合并与内存状态, 用于决定导入模式
public class LoadStatus {

    private String leaderServer = "0.0.0.0";
    public volatile boolean merging;
    public volatile double memUsedRatio;   // memUsed / memLimited

    // 2 个阈值, 按内存水位调整导入速度
    private volatile double slowInsertThreshold = 0.75;     // 慢速导入
    private volatile double pauseInsertThreshold = 0.85;    // 暂停导入

    /**
     * Only the merge flag and ratio are set here, so the default thresholds of 0.75 and 0.85 stay
     * in force.
     */
    public LoadStatus(boolean isMerging, double memUsedRatio) {
        this.merging = isMerging;
        this.memUsedRatio = memUsedRatio;
    }

    public LoadStatus(double slowInsertThreshold, double pauseInsertThreshold) {
        this(false, slowInsertThreshold, pauseInsertThreshold);
    }

    // 阈值不超过默认值
    public LoadStatus(boolean isMerging, double slowInsertThreshold, double pauseInsertThreshold) {
        this.merging = isMerging;
        this.memUsedRatio = 0.0;
        this.slowInsertThreshold = Math.min(slowInsertThreshold, 0.75);
        this.pauseInsertThreshold = Math.min(pauseInsertThreshold, 0.85);
    }

    public String getMemUsedPercent() {
        // The percent instance follows the default locale, so a ratio of 0.8 prints as "80%" in an
        // English locale.
        return NumberFormat.getPercentInstance().format(this.getMemUsedRatio());
    }

    public LoadMode getLoadMode() {
        double usedRatio = getMemUsedRatio();
        // Exactly 0.0 is read as no reading yet, as left by the threshold constructors, and it is
        // checked before every threshold.
        if (Double.valueOf(0.0).equals(usedRatio)) {
            return LoadMode.INIT;

        } else if (usedRatio >= getPauseInsertThreshold()) {
            return LoadMode.PAUSE;

        } else if (isMerging() || usedRatio >= getSlowInsertThreshold()) {
            return LoadMode.SLOW;
        }
        return LoadMode.FAST;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Leader Server: ").append(leaderServer);
        builder.append(", Merging: ").append(merging);
        builder.append(", Mem Used Ratio: ").append(memUsedRatio);
        builder.append(", Slow Threshold: ").append(slowInsertThreshold);
        builder.append(", Pause Threshold: ").append(pauseInsertThreshold);
        builder.append(", Load Mode: ").append(getLoadMode());
        return builder.toString();
    }

    public void setMerging(boolean merging) {
        this.merging = merging;
    }

    public boolean isMerging() {
        return merging;
    }

    public void setMemUsedRatio(double memUsedRatio) {
        this.memUsedRatio = memUsedRatio;
    }

    public double getMemUsedRatio() {
        return memUsedRatio;
    }

    public void setLeaderServer(String leaderServer) {
        this.leaderServer = leaderServer;
    }

    public String getLeaderServer() {
        return leaderServer;
    }

    public double getSlowInsertThreshold() {
        return slowInsertThreshold;
    }

    public void setSlowInsertThreshold(double slowInsertThreshold) {
        this.slowInsertThreshold = slowInsertThreshold;
    }

    public double getPauseInsertThreshold() {
        return pauseInsertThreshold;
    }

    public void setPauseInsertThreshold(double pauseInsertThreshold) {
        this.pauseInsertThreshold = pauseInsertThreshold;
    }


    public enum LoadMode {

        /**
         * 初始状态
         */
        INIT,

        /**
         * 快速导入
         */
        FAST,

        /**
         * 慢速导入
         */
        SLOW,

        /**
         * 暂停导入
         */
        PAUSE;

        public boolean isInit() {
            return INIT.equals(this);
        }
    }
}
