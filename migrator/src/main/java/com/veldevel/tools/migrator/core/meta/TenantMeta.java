package com.veldevel.tools.migrator.core.meta;

import lombok.Data;

/**
 * A tenant's read/write size limits (KB/s) and the number of jobs that currently share them; one
 * row of history_tenant. A tenant whose limit flag is off is not limited.
 */
@Data
public class TenantMeta {
    private String tenantName;
    private String clusterName;
    private long readUsedQuota;
    private long writeUsedQuota;
    private long readSizeLimit;
    private long writeSizeLimit;
    private boolean limit;

    /**
     * This job's share of the read limit; Integer.MAX_VALUE when the tenant is not limited.
     */
    public int getAvgReadSizeLimit() {
        // A limited tenant with a limit of 0 gets 0, which the rate limiters treat as a pause.
        return limit ? ClusterMeta.avgLimit(readSizeLimit, readUsedQuota) : Integer.MAX_VALUE;
    }

    /**
     * This job's share of the write limit; Integer.MAX_VALUE when the tenant is not limited.
     */
    public int getAvgWriteSizeLimit() {
        return limit ? ClusterMeta.avgLimit(writeSizeLimit, writeUsedQuota) : Integer.MAX_VALUE;
    }
}
