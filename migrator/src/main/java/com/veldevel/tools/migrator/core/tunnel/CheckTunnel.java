/*
 * Configures a TransRows tunnel for a check job. Puts are throttled by the source table's read-row
 * limit and by the source read-size limit, and takes by the target read-size limit; no take-side
 * row limiter is set. Each size limit is the smaller of the cluster and tenant averages, so a
 * cluster of 2048 and a tenant of 512 give 512. updateRateLimit recomputes the same three values
 * from jobMeta and pushes them into the existing limiters rather than creating new ones.
 */
package com.veldevel.tools.migrator.core.tunnel;

import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.tunnel.limiter.DataSizeRateLimiter;
import com.veldevel.tools.migrator.core.tunnel.limiter.RowRateLimiter;

public class CheckTunnel extends TransRowsTunnel {

    public CheckTunnel(JobMeta jobMeta) {
        super(jobMeta);
        // 获取源端/目标端 数据库、租户 限制值
        int sourceReadSizeLimit =
                Math.min(jobMeta.getSourceCluster().getAvgReadSizeLimit(), jobMeta.getSourceTenant().getAvgReadSizeLimit());
        int targetReadSizeLimit =
                Math.min(jobMeta.getTargetCluster().getAvgReadSizeLimit(), jobMeta.getTargetTenant().getAvgReadSizeLimit());
        this.setPutRowRateLimiter(
                new RowRateLimiter(jobMeta, jobMeta.getSourceTableMeta().getReadRowCountLimit(), String.format(
                        "ReadRowLimiter(%s)", jobMeta.getSourceTableMeta().getName())));
        this.setPutSizeRateLimiter(new DataSizeRateLimiter(jobMeta, sourceReadSizeLimit, String.format(
                "ReadDataSizeLimiter(%s)", jobMeta.getSourceCluster().getClusterName())));
        this.setTakeSizeRateLimiter(new DataSizeRateLimiter(jobMeta, targetReadSizeLimit, String.format(
                "ReadDataSizeLimiter(%s)", jobMeta.getTargetCluster().getClusterName())));
    }

    /**
     * The limits are read fresh from jobMeta on each call, so a change there takes effect on the
     * next acquire. A new value of 0 pauses that limiter rather than removing it.
     */
    @Override
    public void updateRateLimit() {
        int sourceReadSizeLimit =
                Math.min(jobMeta.getSourceCluster().getAvgReadSizeLimit(), jobMeta.getSourceTenant().getAvgReadSizeLimit());
        int targetReadSizeLimit =
                Math.min(jobMeta.getTargetCluster().getAvgReadSizeLimit(), jobMeta.getTargetTenant().getAvgReadSizeLimit());
        this.getPutRowRateLimiter().updateRate(jobMeta.getSourceTableMeta().getReadRowCountLimit());
        this.getPutSizeRateLimiter().updateRate(sourceReadSizeLimit);
        this.getTakeSizeRateLimiter().updateRate(targetReadSizeLimit);
    }
}
