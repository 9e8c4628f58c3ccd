package com.veldevel.tools.migrator.core.meta;

import lombok.Data;

/**
 * A cluster's read/write size limits (KB/s) and the number of jobs that currently share them
 * (used quota); one row of migration_clusters.
 */
@Data
public class ClusterMeta {
    private long clusterId;
    private String clusterName;
    private long readUsedQuota;
    private long writeUsedQuota;
    private long readSizeLimit;
    private long writeSizeLimit;

    /**
     * This job's share of the read limit.
     */
    public int getAvgReadSizeLimit() {
        return avgLimit(readSizeLimit, readUsedQuota);
    }

    /**
     * This job's share of the write limit.
     */
    public int getAvgWriteSizeLimit() {
        return avgLimit(writeSizeLimit, writeUsedQuota);
    }

    /**
     * limit / max(1, usedQuota), kept within 0..Integer.MAX_VALUE: the rate limiters reject a
     * negative rate and treat 0 as a pause.
     */
    static int avgLimit(long sizeLimit, long usedQuota) {
        // With a limit of 1000 and 3 jobs, each gets 333; a used quota of 0 or less counts as 1,
        // so the share stays 1000.
        long share = sizeLimit / Math.max(1L, usedQuota);
        // A negative share becomes 0, and a share above Integer.MAX_VALUE becomes
        // Integer.MAX_VALUE.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, share));
    }
}
