/*
 * Configures a TransRows tunnel for a write job. Puts are throttled by the source table's read-row
 * limit and the source read-size limit, and takes by the target write-size limit; there is no
 * take-side row limiter. Each size limit is the smaller of the cluster and tenant averages, so a
 * source cluster of 1024 and a tenant of 4096 give 1024. updateRateLimit recomputes the same three
 * values from jobMeta and pushes them into the existing limiters rather than creating new ones.
 */
package com.veldevel.tools.migrator.core.tunnel;

import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.tunnel.limiter.DataSizeRateLimiter;
import com.veldevel.tools.migrator.core.tunnel.limiter.RowRateLimiter;

public class WriteTunnel extends TransRowsTunnel {

    public WriteTunnel(JobMeta jobMeta) {
        super(jobMeta);
        // 获取源端/目标端 数据库、租户 限制值
        int sourceReadSizeLimit =
                Math.min(jobMeta.getSourceCluster().getAvgReadSizeLimit(), jobMeta.getSourceTenant().getAvgReadSizeLimit());
        int targetWriteSizeLimit =
                Math.min(jobMeta.getTargetCluster().getAvgWriteSizeLimit(), jobMeta.getTargetTenant().getAvgWriteSizeLimit());
        this.setPutRowRateLimiter(
                new RowRateLimiter(jobMeta, jobMeta.getSourceTableMeta().getReadRowCountLimit(), String.format(
                        "ReadRowLimiter(%s)", jobMeta.getSourceTableMeta().getName())));
        this.setPutSizeRateLimiter(new DataSizeRateLimiter(jobMeta, sourceReadSizeLimit, String.format(
                "ReadDataSizeLimiter(%s)", jobMeta.getSourceCluster().getClusterName())));
        this.setTakeSizeRateLimiter(new DataSizeRateLimiter(jobMeta, targetWriteSizeLimit, String.format(
                "WriteDataSizeLimiter(%s)", jobMeta.getTargetCluster().getClusterName())));
    }

    @Override
    public void updateRateLimit() {
        int sourceReadSizeLimit =
                Math.min(jobMeta.getSourceCluster().getAvgReadSizeLimit(), jobMeta.getSourceTenant().getAvgReadSizeLimit());
        int targetWriteSizeLimit =
                Math.min(jobMeta.getTargetCluster().getAvgWriteSizeLimit(), jobMeta.getTargetTenant().getAvgWriteSizeLimit());
        this.getPutRowRateLimiter().updateRate(jobMeta.getSourceTableMeta().getReadRowCountLimit());
        this.getPutSizeRateLimiter().updateRate(sourceReadSizeLimit);
        // Takes are charged against the target's write budget, so a low target limit slows the
        // consumers draining this tunnel.
        this.getTakeSizeRateLimiter().updateRate(targetWriteSizeLimit);
    }
}
