/*
 * Configures a TransRows tunnel for a delete job and throttles only the take side. Takes wait on
 * the source table's write-row limit and on the source write-size limit, which is the smaller of
 * the cluster and tenant average write limits; puts are not throttled. updateRateLimit reapplies
 * both values to the limiters built in the constructor.
 */
package com.veldevel.tools.migrator.core.tunnel;

import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.tunnel.limiter.DataSizeRateLimiter;
import com.veldevel.tools.migrator.core.tunnel.limiter.RowRateLimiter;

public class DeleteTunnel extends TransRowsTunnel {

    public DeleteTunnel(JobMeta jobMeta) {
        super(jobMeta);
        // 获取源端租户 写 限制值
        int sourceWriteSizeLimit =
                Math.min(jobMeta.getSourceCluster().getAvgWriteSizeLimit(), jobMeta.getSourceTenant().getAvgWriteSizeLimit());
        // Taken batches are charged by getReadRowCount against this write-row limit, because
        // TransRowsTunnel uses that count for every row limiter.
        this.setTakeRowRateLimiter(
                new RowRateLimiter(jobMeta, jobMeta.getSourceTableMeta().getWriteRowCountLimit(), String.format(
                        "WriteRowLimiter(%s)", jobMeta.getSourceTableMeta().getName())));
        this.setTakeSizeRateLimiter(new DataSizeRateLimiter(jobMeta, sourceWriteSizeLimit, String.format(
                "WriteDataSizeLimiter(%s)", jobMeta.getSourceCluster().getClusterName())));
    }

    @Override
    public void updateRateLimit() {
        // 获取源端租户 写 限制值
        int sourceWriteSizeLimit =
                Math.min(jobMeta.getSourceCluster().getAvgWriteSizeLimit(), jobMeta.getSourceTenant().getAvgWriteSizeLimit());
        this.getTakeRowRateLimiter().updateRate(jobMeta.getSourceTableMeta().getWriteRowCountLimit());
        this.getTakeSizeRateLimiter().updateRate(sourceWriteSizeLimit);
    }
}
