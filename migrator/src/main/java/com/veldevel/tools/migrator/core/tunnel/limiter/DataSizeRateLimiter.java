/*
 * Rate limiter counted in kilobytes: TransRowsTunnel charges each batch its size in KB, and all
 * behavior is inherited.
 */
package com.veldevel.tools.migrator.core.tunnel.limiter;

import com.veldevel.tools.migrator.core.meta.JobMeta;

/**
 * 流量值限流 N kb/sec
 */
public class DataSizeRateLimiter extends AbstractRateLimiter {

    public DataSizeRateLimiter(JobMeta jobMeta, int defaultRate, String limiterName) {
        super(jobMeta, defaultRate, limiterName);
    }
}
